/* Part of the viewer backend stand-in (see ViewerStubServer): guests, their sessions and proofs. */
package com.drabedex.viewer.stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The guest side of the state: registrations (one per install key), guests with their age facts
 * and sessions (with capability, expiry and revocation), the proof tickets issued to them, and the
 * results kept per idempotency key so that a receipt repeats them.
 */
public final class GuestState {
    public static final long SESSION_TTL_MS = 30L * 60L * 1000L;
    public static final long PROOF_TTL_MS = 120_000L;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Gson CANONICAL = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    final Map<String, Registration> registrations = new ConcurrentHashMap<>();
    final Map<String, Registration> registrationsByKey = new ConcurrentHashMap<>();
    final Map<String, Guest> guests = new ConcurrentHashMap<>();
    final Map<String, Proof> proofs = new ConcurrentHashMap<>();
    final Map<String, Handoff> handoffs = new ConcurrentHashMap<>();
    private final Map<String, Ages> members = new ConcurrentHashMap<>();

    /**
     * Age facts (oldest first; the last is the latest) and the age commands by idempotency key: a
     * guest's, or a signed-in member's own.
     */
    public static class Ages {
        public final List<JsonObject> ageFacts = new ArrayList<>();
        public final Map<String, Command> commands = new ConcurrentHashMap<>();

        public synchronized JsonObject latestAgeFact() {
            return ageFacts.isEmpty() ? null : ageFacts.get(ageFacts.size() - 1);
        }

        /** Whether the latest age fact admits (18_PLUS). */
        public boolean admitted() {
            JsonObject fact = latestAgeFact();
            return fact != null && "18_PLUS".equals(fact.get("decision").getAsString());
        }
    }

    /** A guest's LOGIN handoff: its session retired so that a member may take over its context. */
    public static final class Handoff {
        public final String handoffId = id("GHO");
        public final Guest guest;
        public final String sessionId;
        public final String localProgressSha256;
        public final String contextSha256;
        /** The idempotency key of the merge that took it, once merged. */
        public volatile String mergedBy;

        Handoff(Guest guest, String sessionId, String localProgressSha256, String contextSha256) {
            this.guest = guest;
            this.sessionId = sessionId;
            this.localProgressSha256 = localProgressSha256;
            this.contextSha256 = contextSha256;
        }

        public JsonObject json() {
            JsonObject out = new JsonObject();
            out.addProperty("handoff_id", handoffId);
            out.addProperty("reason", "LOGIN");
            out.addProperty("state", "RETIRED");
            out.addProperty("session_id", sessionId);
            out.addProperty("local_progress_sha256", localProgressSha256);
            return out;
        }
    }

    public static final class Registration {
        public final String registrationId;
        public final String idempotencyKey;
        /** The issue request's body, so that a repeat with another body is a conflict. */
        final JsonObject issueBody;
        public final byte[] spki;
        public final String keySha256;
        public volatile Guest guest;

        Registration(String registrationId, String idempotencyKey, JsonObject issueBody, byte[] spki) {
            this.registrationId = registrationId;
            this.idempotencyKey = idempotencyKey;
            this.issueBody = issueBody;
            this.spki = spki;
            keySha256 = hex(StubState.sha256(spki));
        }

        /** The Registration result. */
        public JsonObject json() {
            Guest owner = guest;
            JsonObject out = new JsonObject();
            out.addProperty("registration_id", registrationId);
            out.add("guest_id", owner == null ? JsonNull.INSTANCE : new JsonPrimitive(owner.guestId));
            out.add("device_id", owner == null ? JsonNull.INSTANCE : new JsonPrimitive(owner.deviceId));
            out.add("credential_revision", owner == null ? JsonNull.INSTANCE
                    : new JsonPrimitive(owner.credentialRevision));
            out.addProperty("key_sha256", keySha256);
            out.addProperty("state", owner == null ? "PENDING_PROOF" : "REGISTERED");
            return out;
        }
    }

    public static final class Guest extends Ages {
        public final String guestId;
        public final String deviceId;
        public final String credentialRevision = "1";
        public final Registration registration;
        /** Every session, oldest first; the last one is the current. */
        public final List<Session> sessions = new ArrayList<>();
        /** {@link #commands} holds all the guest's commands (AGE_*, SESSION_*, CONTEXT_*, the areas'). */
        public volatile String lastHandoffId;

        Guest(Registration registration) {
            this.registration = registration;
            guestId = id("GID");
            deviceId = id("GDV");
        }

        public synchronized Session session() {
            return sessions.isEmpty() ? null : sessions.get(sessions.size() - 1);
        }
    }

    public static final class Session {
        public final String sessionId = id("GSS");
        public final String revision;
        public final Guest guest;
        public final String ageFactId;
        public final long issuedAt = System.currentTimeMillis();
        public final long expiresAt = issuedAt + SESSION_TTL_MS;
        /** "gca_" + 32 hex + "." + 43 base64url: the protocol's token form, with the prefix clients check. */
        public final String capability = "gca_" + hex(StubState.sha256(StubState.token())).substring(0, 32)
                + "." + StubState.token();
        public volatile boolean retired;

        Session(Guest guest, String revision, String ageFactId) {
            this.guest = guest;
            this.revision = revision;
            this.ageFactId = ageFactId;
        }

        public String state(long now) {
            return retired ? "RETIRED" : expiresAt <= now ? "EXPIRED" : "ACTIVE";
        }

        public boolean active(long now) {
            return "ACTIVE".equals(state(now));
        }

        /** The Session object; equal on every read while its state stays. */
        public JsonObject json(long now) {
            JsonObject out = new JsonObject();
            out.addProperty("session_id", sessionId);
            out.addProperty("session_revision", revision);
            out.addProperty("guest_id", guest.guestId);
            out.addProperty("device_id", guest.deviceId);
            out.addProperty("credential_revision", guest.credentialRevision);
            out.addProperty("age_fact_id", ageFactId);
            out.addProperty("state", state(now));
            out.addProperty("issued_at", StubReply.time(issuedAt));
            out.addProperty("expires_at", StubReply.time(expiresAt));
            return out;
        }
    }

    /**
     * A command kept under its idempotency key, so that a repeat or a receipt gives its outcome:
     * the result, or for a session command the session (its state read when asked).
     */
    public static final class Command {
        public final String action;
        public final JsonObject request;
        public final JsonObject result;
        public final Session session;

        public Command(String action, JsonObject request, JsonObject result, Session session) {
            this.action = action;
            this.request = request;
            this.result = result;
            this.session = session;
        }
    }

    /** An issued proof ticket; it proves one request once, within two minutes. */
    public static final class Proof {
        public final String proofId = id("GPN");
        public final JsonObject context;
        public final long issuedAt = System.currentTimeMillis();
        public final long expiresAt = issuedAt + PROOF_TTL_MS;
        volatile boolean used;

        Proof(JsonObject context) {
            this.context = context;
        }

        public JsonObject ticket() {
            byte[] nonce = new byte[32];
            RANDOM.nextBytes(nonce);
            JsonObject out = new JsonObject();
            out.addProperty("proof_id", proofId);
            out.addProperty("nonce", StubState.base64Url(nonce));
            out.add("context", context.deepCopy());
            out.addProperty("issued_at", StubReply.time(issuedAt));
            out.addProperty("expires_at", StubReply.time(expiresAt));
            return out;
        }
    }

    /** Registers an install key; the same idempotency key gives back the same registration. */
    synchronized Registration register(String idempotencyKey, JsonObject body, byte[] spki) {
        Registration known = registrationsByKey.get(idempotencyKey);
        if (known != null) {
            if (!known.issueBody.equals(body)) throw StubReply.refuse(409, 10003, "IDEMPOTENCY_PAYLOAD_CONFLICT");
            return known;
        }
        Registration registration = new Registration(id("GRG"), idempotencyKey, body.deepCopy(), spki);
        registrations.put(registration.registrationId, registration);
        registrationsByKey.put(idempotencyKey, registration);
        return registration;
    }

    /** Makes the registration's guest once. */
    synchronized Guest finish(Registration registration) {
        if (registration.guest == null) {
            Guest guest = new Guest(registration);
            guests.put(guest.guestId, guest);
            registration.guest = guest;
        }
        return registration.guest;
    }

    public Registration registration(String registrationId) {
        return registrationId == null ? null : registrations.get(registrationId);
    }

    public Guest guest(String guestId) {
        return guestId == null ? null : guests.get(guestId);
    }

    /** A signed-in member's own age facts and commands. */
    public Ages member(String userId) {
        return members.computeIfAbsent(userId, ignored -> new Ages());
    }

    public Handoff handoff(String handoffId) {
        return handoffId == null ? null : handoffs.get(handoffId);
    }

    /** Every guest so far. */
    public List<Guest> guests() {
        return new ArrayList<>(guests.values());
    }

    /** Opens the guest's next session (revision = count + 1). */
    public Session openSession(Guest guest, String ageFactId) {
        synchronized (guest) {
            Session session = new Session(guest, Integer.toString(guest.sessions.size() + 1), ageFactId);
            guest.sessions.add(session);
            return session;
        }
    }

    Proof issue(JsonObject context) {
        Proof proof = new Proof(context);
        proofs.put(proof.proofId, proof);
        return proof;
    }

    /** Takes a proof for use: null when unknown, expired or already used. */
    synchronized Proof take(String proofId) {
        Proof proof = proofId == null ? null : proofs.get(proofId);
        if (proof == null || proof.used || proof.expiresAt <= System.currentTimeMillis()) return null;
        proof.used = true;
        return proof;
    }

    /** prefix, '-' and 32 lowercase hex digits: the guest protocol's id form. */
    public static String id(String prefix) {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return prefix + "-" + HexFormat.of().formatHex(bytes);
    }

    /** Lowercase hex, the guest protocol's hash form. */
    public static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    /**
     * The protocol's hash of a JSON value: SHA-256 of its compact form in member order, as the app
     * writes it (no HTML escaping, null members kept).
     */
    public static String hash(JsonElement json) {
        return hex(StubState.sha256(CANONICAL.toJson(json)));
    }
}
