/*
 * Part of the viewer backend stand-in (see ViewerStubServer): the guest identity protocol of
 * data.GuestIdentityProtocol — registration, proof tickets, the age policy and age facts, guest
 * sessions. Signatures are accepted when well formed (the stand-in does not rebuild key proofs);
 * everything else a ticket binds is checked.
 */
package com.drabedex.viewer.stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Imitates the guest identity backend over POST routes, keyed by the OPERATIONS catalogue of
 * action, path, auth kind and playback kind. The proof issuers and registration build a ticket
 * context from a catalogue row. That context is bound to the guest's session capability, the
 * member's access token and the playback access as hashes, and the ticket is stored through
 * GuestState.issue. action() wraps each handler so that verify takes the ticket named by
 * X-Guest-Proof-ID and rechecks those bindings before the handler runs. Age confirmations and
 * session changes replay by idempotency key from the owner's commands map while holding a lock on
 * that guest or member record.
 */
public final class GuestEndpoints {
    private GuestEndpoints() {}

    /** A proof-bound guest operation's handler. */
    @FunctionalInterface
    public interface Handler {
        StubReply handle(GuestCall call) throws Exception;
    }

    /** action, path, auth kind, playback kind: the app's guest protocol catalogue. */
    private static final String[][] OPERATIONS = {
        {"REGISTER_FINISH", "/v1/viewer/guest/registration/finish", "BOOTSTRAP_KEY", "NONE"},
        {"REGISTER_RECEIPT", "/v1/viewer/guest/registration/receipt", "BOOTSTRAP_KEY", "NONE"},
        {"AGE_CONFIRM", "/v1/viewer/guest/age/confirm", "KEY", "NONE"},
        {"AGE_RECEIPT", "/v1/viewer/guest/age/receipt", "KEY", "NONE"},
        {"SESSION_CURRENT", "/v1/viewer/guest/session/current", "KEY", "NONE"},
        {"SESSION_ACTIVATE", "/v1/viewer/guest/session/activate", "KEY", "NONE"},
        {"SESSION_RENEW", "/v1/viewer/guest/session/renew", "RENEW_LOCATOR", "NONE"},
        {"SESSION_RECOVER", "/v1/viewer/guest/session/recover", "RENEW_LOCATOR", "NONE"},
        {"SESSION_RECEIPT", "/v1/viewer/guest/session/receipt", "KEY", "NONE"},
        {"CONTEXT_HANDOFF_PREPARE", "/v1/viewer/guest/context/handoff", "ACTIVE", "NONE"},
        {"HANDOFF_RECEIPT", "/v1/viewer/guest/handoff/receipt", "KEY", "NONE"},
        {"RETIRED_STATUS", "/v1/viewer/guest/handoff/status", "RETIRED_KEY", "NONE"},
        {"CONTEXT_MERGE_COMMIT", "/v1/viewer/guest/context/merge", "USER_AND_KEY", "NONE"},
        {"CONTEXT_MERGE_RECEIPT", "/v1/viewer/guest/context/merge/receipt", "USER_AND_KEY", "NONE"},
        {"PLAYBACK_AUTHORIZE", "/v1/viewer/guest/playback/authorize", "ACTIVE", "NONE"},
        {"PLAYBACK_RECEIPT", "/v1/viewer/guest/playback/receipt", "ACTIVE", "NONE"},
        {"PLAYBACK_START", "/v1/viewer/guest/playback/start", "ACTIVE", "ACTIVE"},
        {"PLAYBACK_HEARTBEAT", "/v1/viewer/guest/playback/heartbeat", "ACTIVE", "ACTIVE"},
        {"PLAYBACK_REFRESH", "/v1/viewer/guest/playback/refresh", "ACTIVE", "ACTIVE"},
        {"PLAYBACK_PROGRESS", "/v1/viewer/guest/playback/progress", "ACTIVE", "ACTIVE"},
        {"PLAYBACK_PULSE_RESULT", "/v1/viewer/guest/playback/pulse/result", "KEY", "NONE"},
        {"LICENSE", "/v1/viewer/guest/playback/license", "ACTIVE", "ACTIVE"},
        {"LICENSE_RECEIPT", "/v1/viewer/guest/playback/license/receipt", "ACTIVE", "ACTIVE"},
        {"HLS_KEY", "/v1/viewer/guest/playback/hls-key", "ACTIVE", "ACTIVE"},
        {"HLS_MEDIA", "/v1/viewer/guest/playback/hls-media", "ACTIVE", "ACTIVE"},
        {"HLS_NEXT", "/v1/viewer/guest/playback/hls-next", "ACTIVE", "ACTIVE"},
        {"RECOMMENDATIONS_QUERY", "/v1/viewer/guest/recommendations/query", "ACTIVE", "NONE"},
        {"CONTENT_SHARE_QUERY", "/v1/viewer/guest/content-share/query", "ACTIVE", "NONE"},
        {"CATALOG_QUERY", "/v1/viewer/dramas/query", "ACTIVE", "NONE"},
        {"CATALOG_DETAIL", "/v1/viewer/dramas/detail", "ACTIVE", "NONE"},
        {"CATALOG_EPISODES", "/v1/viewer/dramas/episodes/query", "ACTIVE", "NONE"},
        {"CATALOG_POSTER", "/v1/viewer/dramas/poster/query", "ACTIVE", "NONE"},
    };
    private static final Map<String, String[]> ACTIONS = new HashMap<>();

    static {
        for (String[] row : OPERATIONS) ACTIONS.put(row[0], row);
    }

    private static final String POLICY_VERSION = "2025-01";
    private static final String POLICY_REVISION = "1";
    private static final int MINIMUM_AGE = 18;

    static void register(Routes routes) {
        routes.post("/v1/viewer/guest/registration/issue", GuestEndpoints::issueRegistration);
        routes.post("/v1/viewer/guest/age/policy", call -> StubReply.ok(policy(System.currentTimeMillis())));
        for (String issuer : new String[] {"/v1/viewer/guest/proofs/issue", "/v1/viewer/guest/context/proofs/issue",
                "/v1/viewer/guest/recovery/proof/issue", "/v1/viewer/guest/recommendations/proofs/issue",
                "/v1/viewer/guest/content-share/proofs/issue", "/v1/viewer/guest/catalog/Query/proof",
                "/v1/viewer/guest/catalog/Detail/proof", "/v1/viewer/guest/catalog/Episodes/proof",
                "/v1/viewer/guest/catalog/Poster/proof"}) {
            routes.post(issuer, GuestEndpoints::issueProof);
        }
        action(routes, "REGISTER_FINISH", GuestEndpoints::finishRegistration);
        action(routes, "REGISTER_RECEIPT", guest -> {
            same(guest.json(), "registration_id", guest.registration.registrationId);
            same(guest.json(), "idempotency_key", guest.registration.idempotencyKey);
            return StubReply.ok(guest.registration.json());
        });
        action(routes, "SESSION_CURRENT", GuestEndpoints::currentSession);
        action(routes, "AGE_CONFIRM", GuestEndpoints::confirmAge);
        action(routes, "AGE_RECEIPT", guest -> StubReply.ok(command(guest, "AGE_CONFIRM").result));
        action(routes, "SESSION_ACTIVATE", GuestEndpoints::changeSession);
        action(routes, "SESSION_RENEW", GuestEndpoints::changeSession);
        action(routes, "SESSION_RECOVER", GuestEndpoints::changeSession);
        action(routes, "SESSION_RECEIPT", guest -> StubReply.ok(sessionResult(
                command(guest, guest.json().get("operation").getAsString()))));
        // A signed-in member's own age: Bearer access token, no proof.
        routes.post("/v1/viewer/age/policy", call -> {
            JsonObject fact = call.state.guests.member(call.account().userId).latestAgeFact();
            return StubReply.ok(object("policy", policy(System.currentTimeMillis()),
                    "latest_age_fact", fact == null ? null : fact.deepCopy()));
        });
        routes.post("/v1/viewer/age/confirm", call -> StubReply.ok(
                confirmAge(call.state.guests.member(call.account().userId), call.json())));
        routes.post("/v1/viewer/age/receipt", call -> StubReply.ok(
                ageReceipt(call.state.guests.member(call.account().userId), call.json())));
    }

    /** Serves a proof-bound action at its path; the proof is checked before the handler runs. */
    public static void action(Routes routes, String action, Handler handler) {
        routes.post(ACTIONS.get(action)[1], call -> handler.handle(verify(call, action)));
    }

    // ---------------------------------------------------------------- proofs

    /** The issuer path the app asks for a ticket of this action. */
    private static String issuer(String action, String auth) {
        if ("RETIRED_KEY".equals(auth)) return "/v1/viewer/guest/recovery/proof/issue";
        if ("RECOMMENDATIONS_QUERY".equals(action)) return "/v1/viewer/guest/recommendations/proofs/issue";
        if ("CONTENT_SHARE_QUERY".equals(action)) return "/v1/viewer/guest/content-share/proofs/issue";
        if (action.startsWith("CONTEXT_")) return "/v1/viewer/guest/context/proofs/issue";
        if (action.startsWith("CATALOG_")) {
            String name = action.substring(8);
            return "/v1/viewer/guest/catalog/" + name.charAt(0) + name.substring(1).toLowerCase() + "/proof";
        }
        return "/v1/viewer/guest/proofs/issue";
    }

    private static StubReply issueProof(StubCall call) {
        JsonObject issue = call.json();
        boolean recovery = call.path.equals("/v1/viewer/guest/recovery/proof/issue");
        String action = recovery ? "RETIRED_STATUS" : text(issue, "action");
        String[] row = ACTIONS.get(action);
        if (row == null || !issuer(action, row[2]).equals(call.path)) throw invalid();
        JsonObject payload = recovery ? object("handoff_id", issue.get("handoff_id"), "original", issue.get("original"))
                : issue.getAsJsonObject("payload");
        GuestState guests = call.state.guests;
        GuestState.Registration registration;
        GuestState.Guest guest = null;
        if ("BOOTSTRAP_KEY".equals(row[2])) {
            registration = guests.registration(text(issue, "registration_id"));
            if (registration == null) throw notFound();
        } else {
            guest = guests.guest(text(issue, "guest_id"));
            if (guest == null) throw notFound();
            registration = guest.registration;
        }
        JsonObject context = context(action, row[1], text(issue, "request_id"), GuestState.hash(payload),
                commandKey(action, payload), registration, guest);
        bind(call, row, context, guest, payload);
        return StubReply.ok(guests.issue(context).ticket());
    }

    /** A context with every field the ticket schema names, in wire order; unbound ones null. */
    private static JsonObject context(String action, String path, String requestId, String bodySha256,
                                      String commandKey, GuestState.Registration registration,
                                      GuestState.Guest guest) {
        JsonObject context = object("environment", "production", "action", action, "method", "POST",
                "path", path, "request_id", requestId, "body_sha256", bodySha256, "command_key", commandKey,
                "registration_id", guest == null ? registration.registrationId : null,
                "guest_id", guest == null ? null : guest.guestId,
                "device_id", guest == null ? null : guest.deviceId,
                "credential_revision", guest == null ? null : guest.credentialRevision,
                "key_sha256", registration.keySha256);
        for (String name : new String[] {"session_id", "session_revision", "capability_sha256", "playback_session_id",
                "playback_access_sha256", "source_sha256", "license_request_id", "license_challenge_sha256",
                "handoff_id", "user_id", "user_session_id", "user_device_id", "user_access_sha256"}) {
            context.add(name, JsonNull.INSTANCE);
        }
        return context;
    }

    /** Binds what the action's auth and playback kinds and its payload demand. */
    private static void bind(StubCall call, String[] row, JsonObject context, GuestState.Guest guest,
                             JsonObject payload) {
        String auth = row[2];
        long now = System.currentTimeMillis();
        if ("ACTIVE".equals(auth) || "PRINCIPAL".equals(auth) || "RENEW_LOCATOR".equals(auth)) {
            GuestState.Session session = guest.session();
            if (session == null || !session.capability.equals(call.bearer())
                    || ("RENEW_LOCATOR".equals(auth) ? session.retired : !session.active(now))) {
                throw StubReply.refuse(401, 11301, "GUEST_CAPABILITY_INVALID");
            }
            context.addProperty("session_id", session.sessionId);
            context.addProperty("session_revision", session.revision);
            context.addProperty("capability_sha256", sha256(session.capability));
        }
        if ("USER_AND_KEY".equals(auth)) {
            StubState.Session member = call.session();
            context.addProperty("user_id", member.account.userId);
            context.addProperty("user_session_id", member.sessionId);
            context.add("user_device_id", member.deviceId == null ? JsonNull.INSTANCE : new JsonPrimitive(member.deviceId));
            context.addProperty("user_access_sha256", sha256(member.accessToken));
        }
        if (!"NONE".equals(row[3])) {
            String access = call.header("X-Guest-Playback-Access");
            if (access == null) throw StubReply.refuse(401, 11302, "GUEST_PROOF_INVALID");
            context.addProperty("playback_access_sha256", sha256(access));
        }
        if (payload.has("playback_session_id")) context.add("playback_session_id", payload.get("playback_session_id"));
        if (payload.has("body_sha256")) context.add("source_sha256", payload.get("body_sha256"));
        if (row[0].startsWith("LICENSE")) context.add("license_request_id", payload.get("request_id"));
        if (payload.has("challenge_base64")) {
            context.addProperty("license_challenge_sha256",
                    GuestState.hex(StubState.sha256(Base64.getDecoder().decode(text(payload, "challenge_base64")))));
        }
        JsonObject handoff = payload.has("handoff") ? payload.getAsJsonObject("handoff")
                : payload.has("merge") ? payload.getAsJsonObject("merge") : payload;
        if (handoff.has("handoff_id")) context.add("handoff_id", handoff.get("handoff_id"));
    }

    /** The command key the app expects in a ticket of this action and payload, or null. */
    private static String commandKey(String action, JsonObject payload) {
        String key = nullable(payload, "idempotency_key");
        if (action.startsWith("CONTEXT_")) {
            JsonObject handoff = payload.has("handoff") ? payload.getAsJsonObject("handoff")
                    : payload.has("merge") ? payload.getAsJsonObject("merge") : payload;
            key = nullable(handoff, "idempotency_key");
        }
        if (action.equals("LICENSE") || action.equals("LICENSE_RECEIPT")) key = text(payload, "request_id");
        if (action.equals("PLAYBACK_START") || action.equals("PLAYBACK_HEARTBEAT") || action.equals("PLAYBACK_PULSE_RESULT")) {
            key = "GPULSE:" + text(payload, "playback_session_id") + ":"
                    + (payload.has("sequence_no") ? payload.get("sequence_no").getAsLong() : 0);
        }
        if (key == null && payload.has("handoff_id")) key = text(payload, "handoff_id");
        return key;
    }

    /**
     * Checks the request's proof for this action: a well-formed signature, an unused and unexpired
     * ticket for this action, path, request ID and body, and the bindings of the auth kind (the
     * capability, the member's token, the playback access). For endpoints that also serve members
     * (the catalog), call it when the request carries X-Guest-Proof-ID.
     */
    public static GuestCall verify(StubCall call, String action) {
        String[] row = ACTIONS.get(action);
        String signature = call.header("X-Guest-Proof");
        GuestState guests = call.state.guests;
        // Only the shape of X-Guest-Proof is checked: 86 characters from the base64url alphabet.
        // In this stub any string of that shape passes, because it is never compared with the
        // registration's key or key_sha256. The backend it imitates checks the key proof itself.
        GuestState.Proof proof = signature != null && signature.matches("[A-Za-z0-9_-]{86}")
                ? guests.take(call.header("X-Guest-Proof-ID")) : null;
        JsonObject context = proof == null ? null : proof.context;
        if (context == null || !action.equals(text(context, "action")) || !call.path.equals(text(context, "path"))
                || !call.requestId.equals(text(context, "request_id"))
                || !GuestState.hex(StubState.sha256(call.body)).equals(text(context, "body_sha256"))) {
            throw StubReply.refuse(401, 11302, "GUEST_PROOF_INVALID");
        }
        String auth = row[2];
        GuestState.Registration registration;
        GuestState.Guest guest = null;
        if ("BOOTSTRAP_KEY".equals(auth)) {
            registration = guests.registration(text(context, "registration_id"));
        } else {
            guest = guests.guest(text(context, "guest_id"));
            registration = guest.registration;
        }
        long now = System.currentTimeMillis();
        GuestState.Session session = null;
        if (!context.get("session_id").isJsonNull()) {
            session = guest.session();
            if (session == null || !session.sessionId.equals(text(context, "session_id"))
                    || !session.capability.equals(call.bearer())
                    || ("RENEW_LOCATOR".equals(auth) ? session.retired : !session.active(now))) {
                throw StubReply.refuse(401, 11301, "GUEST_CAPABILITY_INVALID");
            }
        }
        StubState.Session member = null;
        if (!context.get("user_access_sha256").isJsonNull()) {
            member = call.session();
            if (!sha256(member.accessToken).equals(text(context, "user_access_sha256"))) {
                throw StubReply.refuse(401, 10101, "ACCESS_TOKEN_INVALID_OR_EXPIRED");
            }
        }
        if (!context.get("playback_access_sha256").isJsonNull()) {
            String access = call.header("X-Guest-Playback-Access");
            if (access == null || !sha256(access).equals(text(context, "playback_access_sha256"))) {
                throw StubReply.refuse(401, 11302, "GUEST_PROOF_INVALID");
            }
        }
        return new GuestCall(call, action, context, registration, guest, session, member);
    }

    // ---------------------------------------------------------------- registration

    private static StubReply issueRegistration(StubCall call) {
        JsonObject body = call.json();
        byte[] spki = Base64.getDecoder().decode(text(body, "public_key_spki_base64"));
        if (spki.length != 91 || !text(body, "idempotency_key").matches("GIK-[0-9a-f]{32}")
                || !text(body, "install_id").matches("VGI-[0-9a-f]{32}")) {
            throw invalid();
        }
        GuestState.Registration registration = call.state.guests.register(text(body, "idempotency_key"), body, spki);
        JsonObject finish = object("registration_id", registration.registrationId,
                "idempotency_key", registration.idempotencyKey);
        JsonObject context = context("REGISTER_FINISH", ACTIONS.get("REGISTER_FINISH")[1], GuestState.id("REQ"),
                GuestState.hash(finish), registration.idempotencyKey, registration, null);
        return StubReply.ok(object("registration_id", registration.registrationId,
                "proof", call.state.guests.issue(context).ticket()));
    }

    private static StubReply finishRegistration(GuestCall call) {
        GuestState.Registration registration = call.registration;
        same(call.json(), "registration_id", registration.registrationId);
        same(call.json(), "idempotency_key", registration.idempotencyKey);
        boolean fresh = registration.guest == null;
        GuestState.Guest guest = call.guests().finish(registration);
        // An age carried from the install's earlier guest becomes this guest's latest fact.
        JsonObject carry = registration.issueBody.getAsJsonObject("age_carry");
        if (fresh && carry != null) {
            GuestState.Guest source = call.guests().guest(text(carry, "guest_id"));
            JsonObject fact = source == null ? null : source.latestAgeFact();
            if (fact != null && text(fact, "age_fact_id").equals(text(carry, "age_fact_id"))) {
                synchronized (guest) {
                    guest.ageFacts.add(fact.deepCopy());
                }
            }
        }
        return StubReply.ok(registration.json());
    }

    // ---------------------------------------------------------------- age

    /** The age policy; its content hash covers the texts, so a change of wording is a new content. */
    public static JsonObject policy(long now) {
        JsonObject text = object(
                "title", "Confirm your age",
                "body", "The dramas in this app are made for adult audiences. You must be at least "
                        + MINIMUM_AGE + " years old to watch them. Confirm that you are " + MINIMUM_AGE
                        + " or older to continue.",
                "confirm", "I am " + MINIMUM_AGE + " or older",
                "decline", "I am under " + MINIMUM_AGE);
        return object("policy_version", POLICY_VERSION, "policy_revision", POLICY_REVISION,
                "content_sha256", GuestState.hash(text), "locale", "en-US", "minimum_age", MINIMUM_AGE,
                "text", text, "as_of", StubReply.time(now));
    }

    private static StubReply currentSession(GuestCall call) {
        long now = System.currentTimeMillis();
        GuestState.Guest guest = call.guest;
        GuestState.Session session = guest.session();
        JsonObject fact = guest.latestAgeFact();
        return StubReply.ok(object("as_of", StubReply.time(now),
                "session", session == null ? null : session.json(now),
                "latest_age_fact", fact == null ? null : fact.deepCopy(),
                "last_handoff_id", guest.lastHandoffId));
    }

    private static StubReply confirmAge(GuestCall call) {
        JsonObject result = confirmAge(call.guest, call.json());
        // An under-age decision ends the guest's session at once.
        GuestState.Session session = call.guest.session();
        if (!"18_PLUS".equals(text(call.json(), "decision")) && session != null) session.retired = true;
        return StubReply.ok(result);
    }

    /**
     * Records an age decision made under the current policy against the expected latest fact
     * (a guest's or a member's); a repeat of the same command gives the same result.
     */
    private static JsonObject confirmAge(GuestState.Ages owner, JsonObject body) {
        synchronized (owner) {
            String key = text(body, "idempotency_key");
            GuestState.Command known = owner.commands.get(key);
            if (known != null) {
                if (!known.request.equals(body)) throw StubReply.refuse(409, 10003, "IDEMPOTENCY_PAYLOAD_CONFLICT");
                return known.result;
            }
            JsonObject policy = policy(0L);
            JsonObject latest = owner.latestAgeFact();
            if (!text(policy, "policy_version").equals(text(body, "policy_version"))
                    || !text(policy, "policy_revision").equals(text(body, "policy_revision"))
                    || !text(policy, "content_sha256").equals(text(body, "content_sha256"))
                    || !java.util.Objects.equals(latest == null ? null : text(latest, "age_fact_id"),
                            nullable(body, "expected_fact_id"))) {
                throw StubReply.refuse(409, 11307, "GUEST_STATE_CONFLICT");
            }
            JsonObject fact = object("age_fact_id", GuestState.id("GAF"), "decision", text(body, "decision"),
                    "policy_version", POLICY_VERSION, "policy_revision", POLICY_REVISION,
                    "decided_at", StubReply.time(System.currentTimeMillis()));
            owner.ageFacts.add(fact);
            JsonObject result = object("idempotency_key", key, "age_fact", fact.deepCopy());
            owner.commands.put(key, new GuestState.Command("AGE_CONFIRM", body, result, null));
            return result;
        }
    }

    /**
     * Records that a member confirmed being 18 or older under the current age policy, as an
     * account registration with its age result does; returns the new fact.
     */
    public static JsonObject recordAdult(StubState state, String userId) {
        GuestState.Ages owner = state.guests.member(userId);
        JsonObject fact = object("age_fact_id", GuestState.id("GAF"), "decision", "18_PLUS",
                "policy_version", POLICY_VERSION, "policy_revision", POLICY_REVISION,
                "decided_at", StubReply.time(System.currentTimeMillis()));
        synchronized (owner) {
            owner.ageFacts.add(fact);
        }
        return fact.deepCopy();
    }

    /** A member's age receipt: the stored result of that idempotency key. */
    private static JsonObject ageReceipt(GuestState.Ages owner, JsonObject body) {
        GuestState.Command known = owner.commands.get(text(body, "idempotency_key"));
        if (known == null || !"AGE_CONFIRM".equals(known.action)) throw notFound();
        return known.result;
    }

    // ---------------------------------------------------------------- sessions

    /**
     * SESSION_ACTIVATE opens the first session, SESSION_RENEW and SESSION_RECOVER replace the
     * expected one; each needs the latest age fact, admitted.
     */
    private static StubReply changeSession(GuestCall call) {
        JsonObject body = call.json();
        GuestState.Guest guest = call.guest;
        synchronized (guest) {
            GuestState.Command repeat = repeat(guest, call.action, body);
            if (repeat != null) return StubReply.ok(sessionResult(repeat));
            long now = System.currentTimeMillis();
            JsonObject fact = guest.latestAgeFact();
            GuestState.Session current = guest.session();
            boolean activate = "SESSION_ACTIVATE".equals(call.action);
            if (fact == null || !guest.admitted() || !text(fact, "age_fact_id").equals(text(body, "age_fact_id"))
                    || (activate ? current != null && current.active(now)
                    : current == null || current.retired || current != call.session
                    || !current.sessionId.equals(text(body, "expected_session_id"))
                    || !current.revision.equals(text(body, "expected_session_revision")))) {
                throw StubReply.refuse(409, 11307, "GUEST_STATE_CONFLICT");
            }
            if (current != null) current.retired = true;
            GuestState.Session session = call.guests().openSession(guest, text(fact, "age_fact_id"));
            GuestState.Command command = new GuestState.Command(call.action, body, null, session);
            guest.commands.put(text(body, "idempotency_key"), command);
            return StubReply.ok(sessionResult(command));
        }
    }

    /** SessionCommandResult: the session as it is now, with its capability while active. */
    private static JsonObject sessionResult(GuestState.Command command) {
        long now = System.currentTimeMillis();
        GuestState.Session session = command.session;
        if (session == null) throw notFound();
        String state = session.state(now);
        return object("idempotency_key", text(command.request, "idempotency_key"), "state", state,
                "session", session.json(now), "capability", "ACTIVE".equals(state) ? session.capability : null);
    }

    /**
     * The stored command of the body's idempotency key: null when new, refused when the key was
     * used by another action or with another body.
     */
    static GuestState.Command repeat(GuestState.Guest guest, String action, JsonObject body) {
        GuestState.Command known = guest.commands.get(text(body, "idempotency_key"));
        if (known == null) return null;
        if (!known.action.equals(action) || !known.request.equals(body)) {
            throw StubReply.refuse(409, 10003, "IDEMPOTENCY_PAYLOAD_CONFLICT");
        }
        return known;
    }

    /** The receipt of a command: its stored record for the request's idempotency key, of that action. */
    private static GuestState.Command command(GuestCall call, String action) {
        GuestState.Command known = call.guest.commands.get(text(call.json(), "idempotency_key"));
        if (known == null || !known.action.equals(action)) throw notFound();
        return known;
    }

    // ---------------------------------------------------------------- JSON helpers

    /** An object from name/value pairs (strings, numbers, booleans, JSON, null). */
    public static JsonObject object(Object... pairs) {
        JsonObject out = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            out.add((String) pairs[i], value == null ? JsonNull.INSTANCE : value instanceof JsonElement
                    ? (JsonElement) value : value instanceof Number ? new JsonPrimitive((Number) value)
                    : value instanceof Boolean ? new JsonPrimitive((Boolean) value) : new JsonPrimitive((String) value));
        }
        return out;
    }

    /** A string member; anything else is an invalid request. */
    public static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) throw invalid();
        return value.getAsString();
    }

    public static String nullable(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : text(object, name);
    }

    private static void same(JsonObject body, String name, String expected) {
        if (!expected.equals(text(body, name))) throw StubReply.refuse(409, 10003, "IDEMPOTENCY_PAYLOAD_CONFLICT");
    }

    private static String sha256(String ascii) {
        return GuestState.hex(StubState.sha256(ascii.getBytes(StandardCharsets.US_ASCII)));
    }

    static StubReply.Refusal invalid() {
        return StubReply.refuse(400, 10201, "INVALID_REQUEST");
    }

    static StubReply.Refusal notFound() {
        return StubReply.refuse(404, 11304, "GUEST_RECORD_NOT_FOUND");
    }
}
