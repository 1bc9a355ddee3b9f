/*
 * Part of the viewer backend stand-in (see ViewerStubServer): support tickets
 * (supporttickets.SupportTicketClient) and the support-only sign-in for an owner whose ordinary
 * sign-in is restricted (/v1/auth/support/...). A ticket is the owner's; the support team acts on
 * it through {@link Tickets#staff}.
 */
package com.drabedex.viewer.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SupportEndpoints {
    private SupportEndpoints() {}

    static final List<String> CASE_TYPES = Arrays.asList("PURCHASE_CREDIT_MISSING", "RESTORE_ACCOUNT_CONFLICT",
            "VIP_DUPLICATE_STORE", "REWARD_DELAYED", "PLAYBACK_AVAILABILITY", "ACCOUNT_ACCESS", "OTHER");
    private static final long CHALLENGE_TTL_MS = 120_000L, TOKEN_TTL_MS = 15L * 60L * 1000L;

    /** Tickets, write receipts by request key, evidence, and the support sign-in's attempts and tokens. */
    public static final class Tickets {
        final Map<String, Ticket> byId = new ConcurrentHashMap<>();
        final Map<String, Written> byKey = new ConcurrentHashMap<>();
        final Map<String, Evidence> evidence = new ConcurrentHashMap<>();
        final Map<String, Attempt> attempts = new ConcurrentHashMap<>();
        final Map<String, Grant> tokens = new ConcurrentHashMap<>();

        /** The owner's tickets, newest first. */
        public List<String> tickets(String userId) {
            List<Ticket> own = new ArrayList<>();
            byId.values().forEach(t -> { if (t.owner.equals(userId)) own.add(t); });
            own.sort((a, b) -> Long.compare(b.createdAt, a.createdAt));
            List<String> out = new ArrayList<>();
            own.forEach(t -> out.add(t.id));
            return out;
        }

        /** The support team acts on a ticket: a public reply, then RESOLVE when a resolution is given. */
        public synchronized void staff(String ticketId, String message, String resolution) {
            Ticket ticket = byId.get(ticketId);
            JsonObject body = new JsonObject();
            body.addProperty("subject", "");
            body.addProperty("message", message);
            body.add("claimed_transaction_id", JsonNull.INSTANCE);
            ticket.event("REPLY", "ADMIN", "ADMIN_REPLIED", body, null);
            if (!"RESOLVED".equals(ticket.status)) ticket.status = "IN_REVIEW";
            if (resolution != null) {
                ticket.status = "RESOLVED";
                ticket.resolution = resolution;
                ticket.event("RESOLVE", "ADMIN", "ADMIN_RESOLVED", null, null);
            }
        }

        /** The evidence images stored for a ticket, by receipt. */
        public List<byte[]> images(String ticketId) {
            List<byte[]> out = new ArrayList<>();
            evidence.values().forEach(e -> { if (e.ticket.equals(ticketId)) out.add(e.bytes); });
            return out;
        }
    }

    static final class Ticket {
        final String id = StubState.id("tk"), owner, caseType, orderId;
        final long createdAt = System.currentTimeMillis();
        final List<JsonObject> events = new ArrayList<>();
        String status = "OPEN", queue, resolution;
        long revision;

        Ticket(String owner, String caseType, String orderId, String queue) {
            this.owner = owner;
            this.caseType = caseType;
            this.orderId = orderId;
            this.queue = queue;
        }

        JsonObject event(String action, String actor, String reason, JsonObject body, String evidence) {
            JsonObject event = new JsonObject();
            event.addProperty("revision", Long.toString(++revision));
            event.addProperty("receipt_id", StubState.id("str"));
            event.addProperty("action", action);
            event.addProperty("actor_kind", actor);
            event.addProperty("reason_code", reason);
            event.addProperty("recorded_at", StubReply.time(System.currentTimeMillis()));
            event.add("body", body == null ? JsonNull.INSTANCE : body);
            event.add("evidence_receipt", evidence == null ? JsonNull.INSTANCE : new JsonPrimitive(evidence));
            events.add(event);
            return event;
        }

        JsonObject state() {
            JsonObject state = new JsonObject();
            state.addProperty("status", status);
            state.addProperty("queue", queue);
            state.add("assignee_id", JsonNull.INSTANCE);
            state.addProperty("revision", Long.toString(revision));
            state.add("resolution_code", resolution == null ? JsonNull.INSTANCE : new JsonPrimitive(resolution));
            return state;
        }

        /** The ticket with the (at most 50) events before revision {@code before}, oldest first. */
        JsonObject view(long before) {
            JsonObject view = new JsonObject();
            view.addProperty("ticket_id", id);
            view.addProperty("owner_id", owner);
            view.addProperty("channel", "VIEWER");
            view.addProperty("case_type", caseType);
            view.add("order_id", orderId == null ? JsonNull.INSTANCE : new JsonPrimitive(orderId));
            view.add("state", state());
            view.addProperty("created_at", StubReply.time(createdAt));
            view.addProperty("as_of", StubReply.time(System.currentTimeMillis()));
            int end = (int) Math.min(events.size(), before - 1), start = Math.max(0, end - 50);
            JsonArray shown = new JsonArray();
            for (JsonObject event : events.subList(start, end)) shown.add(event);
            view.add("events", shown);
            view.add("next_event_cursor", start > 0 ? new JsonPrimitive(Long.toString(start + 1)) : JsonNull.INSTANCE);
            return view;
        }
    }

    /** A committed write: what was asked (for the idempotency check) and its receipt. */
    static final class Written {
        final String owner;
        final JsonObject request, receipt;

        Written(String owner, JsonObject request, JsonObject receipt) {
            this.owner = owner;
            this.request = request;
            this.receipt = receipt;
        }
    }

    static final class Evidence {
        final String ticket, mime;
        final byte[] bytes;

        Evidence(String ticket, String mime, byte[] bytes) {
            this.ticket = ticket;
            this.mime = mime;
            this.bytes = bytes;
        }
    }

    static final class Attempt {
        final String email, client, challenge;
        final long expiresAt = System.currentTimeMillis() + CHALLENGE_TTL_MS;

        Attempt(String email, String client, String challenge) {
            this.email = email;
            this.client = client;
            this.challenge = challenge;
        }
    }

    static final class Grant {
        final StubState.Account account;
        final long expiresAt = System.currentTimeMillis() + TOKEN_TTL_MS;

        Grant(StubState.Account account) {
            this.account = account;
        }
    }

    public static Tickets tickets(StubState state) {
        return state.area(Tickets.class, Tickets::new);
    }

    static void register(Routes routes) {
        routes.post("/v1/auth/support/challenge", SupportEndpoints::challenge);
        routes.post("/v1/auth/support/complete", SupportEndpoints::complete);
        routes.post("/v1/support_tickets/context", call -> {
            Caller caller = caller(call);
            JsonObject data = new JsonObject();
            data.addProperty("user_id", caller.account.userId);
            data.addProperty("authority_type", caller.support ? "SUPPORT_ONLY" : "ORDINARY_SESSION");
            data.addProperty("authority_sha256", ContentReportEndpoints.hex(StubState.sha256(caller.token)));
            data.addProperty("channel", "VIEWER");
            return StubReply.ok(data);
        });
        routes.post("/v1/support_tickets/query", SupportEndpoints::query);
        routes.post("/v1/support_tickets/detail", call -> StubReply.ok(read(call, false)));
        routes.post("/v1/support_tickets/timeline", call -> StubReply.ok(read(call, true)));
        routes.post("/v1/support_tickets/create", call -> write(call, "OPEN"));
        routes.post("/v1/support_tickets/command", call -> write(call, null));
        routes.post("/v1/support_tickets/evidence_upload", call -> write(call, "ATTACH"));
        routes.post("/v1/support_tickets/receipt", call -> {
            Caller caller = caller(call);
            Written written = tickets(call.state).byKey.get(string(call.json(), "request_key"));
            if (written == null || !written.owner.equals(caller.account.userId)) {
                throw StubReply.refuse(409, 10004, "SUPPORT_RECEIPT_NOT_FOUND");
            }
            return StubReply.ok(written.receipt);
        });
        routes.post("/v1/support_tickets/evidence", call -> {
            Caller caller = caller(call);
            JsonObject in = call.json();
            Tickets tickets = tickets(call.state);
            Ticket ticket = owned(tickets, caller, string(in, "ticket_id"));
            Evidence evidence = tickets.evidence.get(string(in, "evidence_receipt"));
            if (evidence == null || !evidence.ticket.equals(ticket.id)) throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
            JsonObject data = new JsonObject();
            data.addProperty("receipt", string(in, "evidence_receipt"));
            data.addProperty("checksum", ContentReportEndpoints.hex(StubState.sha256(evidence.bytes)));
            data.addProperty("mime_type", evidence.mime);
            data.addProperty("content_base64", Base64.getEncoder().encodeToString(evidence.bytes));
            return StubReply.ok(data);
        });
    }

    /** Who calls: an ordinary session (Bearer) or a support-only grant (Support). */
    static final class Caller {
        final StubState.Account account;
        final String token;
        final boolean support;

        Caller(StubState.Account account, String token, boolean support) {
            this.account = account;
            this.token = token;
            this.support = support;
        }
    }

    static Caller caller(StubCall call) {
        String header = call.header("Authorization");
        if (header != null && header.startsWith("Support ")) {
            String token = header.substring(8);
            Grant grant = tickets(call.state).tokens.get(token);
            if (grant == null || grant.expiresAt <= System.currentTimeMillis()) {
                throw StubReply.refuse(401, 11203, "SUPPORT_TOKEN_INVALID_OR_EXPIRED");
            }
            return new Caller(grant.account, token, true);
        }
        return new Caller(call.account(), call.bearer(), false);
    }

    private static StubReply challenge(StubCall call) {
        JsonObject in = call.json();
        StubState.Account account = call.state.accountByEmail(string(in, "email"));
        if (in.size() != 3 || account == null || !account.password.equals(string(in, "password"))
                || !string(in, "client_instance_id").matches("SC-[A-Za-z0-9_-]{40}")) {
            throw StubReply.refuse(401, 10101, "SUPPORT_SIGN_IN_FAILED");
        }
        String attemptId = "SAR-" + StubState.token();
        Attempt attempt = new Attempt(account.email, string(in, "client_instance_id"), StubState.token());
        tickets(call.state).attempts.put(attemptId, attempt);
        JsonObject data = new JsonObject();
        data.addProperty("attempt_id", attemptId);
        data.addProperty("challenge", attempt.challenge);
        data.addProperty("expires_at", StubReply.time(attempt.expiresAt));
        return StubReply.ok(data);
    }

    private static StubReply complete(StubCall call) {
        JsonObject in = call.json();
        Tickets tickets = tickets(call.state);
        Attempt attempt = tickets.attempts.remove(string(in, "attempt_id"));
        StubState.Account account = call.state.accountByEmail(string(in, "email"));
        if (in.size() != 7 || attempt == null || account == null || attempt.expiresAt <= System.currentTimeMillis()
                || !attempt.email.equals(account.email) || !account.password.equals(string(in, "password"))
                || !attempt.client.equals(string(in, "client_instance_id"))
                || !attempt.challenge.equals(string(in, "challenge"))
                || !"TOTP".equals(string(in, "factor_type"))
                || !AccountState.of(call.state).totpMatches(account, string(in, "factor"))) {
            throw StubReply.refuse(401, 10101, "SUPPORT_SIGN_IN_FAILED");
        }
        String token = "sp_" + StubState.token();
        Grant grant = new Grant(account);
        tickets.tokens.put(token, grant);
        JsonObject data = new JsonObject();
        data.addProperty("authority_type", "SUPPORT_ONLY");
        data.addProperty("support_token", token);
        data.addProperty("expires_at", StubReply.time(grant.expiresAt));
        data.addProperty("user_id", account.userId);
        return StubReply.ok(data);
    }

    private static StubReply query(StubCall call) {
        Caller caller = caller(call);
        Tickets tickets = tickets(call.state);
        String after = string(call.json(), "after_id");
        List<String> own = tickets.tickets(caller.account.userId);
        int from = after.isEmpty() ? 0 : own.indexOf(after) + 1;
        if (!after.isEmpty() && from == 0) throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
        JsonArray items = new JsonArray();
        synchronized (tickets) {
            for (String id : own.subList(from, Math.min(own.size(), from + 20))) {
                Ticket ticket = tickets.byId.get(id);
                items.add(ticket.view(ticket.revision + 1));
            }
        }
        JsonObject data = new JsonObject();
        data.add("items", items);
        data.add("next_cursor", from + 20 < own.size() ? new JsonPrimitive(own.get(from + 19)) : JsonNull.INSTANCE);
        return StubReply.ok(data);
    }

    private static JsonObject read(StubCall call, boolean timeline) {
        Caller caller = caller(call);
        JsonObject in = call.json();
        Tickets tickets = tickets(call.state);
        synchronized (tickets) {
            Ticket ticket = owned(tickets, caller, string(in, "ticket_id"));
            long before = timeline ? Long.parseLong(string(in, "before_revision")) : ticket.revision + 1;
            return ticket.view(before);
        }
    }

    private static Ticket owned(Tickets tickets, Caller caller, String id) {
        Ticket ticket = tickets.byId.get(id);
        if (ticket == null || !ticket.owner.equals(caller.account.userId)) {
            throw StubReply.refuse(403, 10202, "SUPPORT_TICKET_FORBIDDEN");
        }
        return ticket;
    }

    /** create (OPEN), evidence_upload (ATTACH) or command (REPLY, REOPEN): one idempotent write. */
    private static StubReply write(StubCall call, String fixed) {
        Caller caller = caller(call);
        JsonObject in = call.json();
        String key = string(in, "request_key");
        if (!key.matches("[A-Za-z0-9_-]{43}")) throw notApplied(400, 10201, "INVALID_REQUEST");
        Tickets tickets = tickets(call.state);
        synchronized (tickets) {
            Written earlier = tickets.byKey.get(key);
            if (earlier != null) {
                if (!earlier.owner.equals(caller.account.userId) || !earlier.request.equals(in)) {
                    throw notApplied(409, 10003, "IDEMPOTENCY_PAYLOAD_CONFLICT");
                }
                return StubReply.ok(earlier.receipt);
            }
            Ticket ticket;
            JsonObject event;
            if ("OPEN".equals(fixed)) {
                String type = string(in, "case_type");
                JsonObject body = in.get("body").getAsJsonObject();
                if (!"VIEWER".equals(string(in, "channel")) || !CASE_TYPES.contains(type)
                        || string(body, "subject").isBlank() || string(body, "message").isBlank()) {
                    throw notApplied(400, 10201, "INVALID_REQUEST");
                }
                ticket = new Ticket(caller.account.userId, type,
                        in.get("order_id").isJsonNull() ? null : string(in, "order_id"), queue(type));
                tickets.byId.put(ticket.id, ticket);
                event = ticket.event("OPEN", "USER", "USER_OPENED", body, null);
            } else {
                ticket = owned(tickets, caller, string(in, "ticket_id"));
                if (!Long.toString(ticket.revision).equals(string(in, "expected_revision"))) {
                    throw notApplied(409, 10004, "SUPPORT_TICKET_REVISION_CHANGED");
                }
                String action = fixed != null ? fixed : string(in, "action");
                boolean resolved = "RESOLVED".equals(ticket.status);
                if ("ATTACH".equals(action)) {
                    if (resolved) throw notApplied(409, 10004, "SUPPORT_TICKET_RESOLVED");
                    byte[] bytes = Base64.getDecoder().decode(string(in, "content_base64"));
                    String mime = image(bytes);
                    if (mime == null || bytes.length > 8 * 1024 * 1024) throw notApplied(400, 10201, "INVALID_REQUEST");
                    String receipt = ContentReportEndpoints.hex(StubState.sha256(ticket.id + ":" + key + ":"
                            + ContentReportEndpoints.hex(StubState.sha256(bytes))));
                    tickets.evidence.put(receipt, new Evidence(ticket.id, mime, bytes));
                    event = ticket.event("ATTACH", "USER", "USER_ATTACHED", null, receipt);
                } else if ("REPLY".equals(action) && !resolved || "REOPEN".equals(action) && resolved) {
                    JsonObject body = in.get("body").getAsJsonObject();
                    if (string(body, "message").isBlank()) throw notApplied(400, 10201, "INVALID_REQUEST");
                    event = ticket.event(action, "USER", string(in, "reason_code"), body, null);
                    if (resolved) {
                        ticket.status = "OPEN";
                        ticket.resolution = null;
                    }
                } else {
                    throw notApplied(403, 10202, "SUPPORT_ACTION_FORBIDDEN");
                }
            }
            JsonObject receipt = new JsonObject();
            receipt.addProperty("receipt_id", event.get("receipt_id").getAsString());
            receipt.addProperty("ticket_id", ticket.id);
            receipt.addProperty("action", event.get("action").getAsString());
            receipt.add("state", ticket.state());
            receipt.addProperty("recorded_at", event.get("recorded_at").getAsString());
            tickets.byKey.put(key, new Written(caller.account.userId, in, receipt));
            return StubReply.ok(receipt);
        }
    }

    private static String queue(String type) {
        switch (type) {
            case "PURCHASE_CREDIT_MISSING": case "RESTORE_ACCOUNT_CONFLICT": case "VIP_DUPLICATE_STORE":
                return "PAYMENT";
            case "PLAYBACK_AVAILABILITY": return "CONTENT";
            case "ACCOUNT_ACCESS": return "RISK";
            default: return "SUPPORT";
        }
    }

    /** "image/png" or "image/jpeg" by the file's signature, else null. */
    static String image(byte[] bytes) {
        if (bytes.length > 8 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
            return "image/png";
        }
        return bytes.length > 3 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8 ? "image/jpeg" : null;
    }

    /** A refusal that proves the write was not applied (X-Support-Commit: NOT_ATTEMPTED). */
    private static StubReply.Refusal notApplied(int status, int code, String key) {
        return new StubReply.Refusal(StubReply.error(status, code, key).header("X-Support-Commit", "NOT_ATTEMPTED"));
    }

    static String string(JsonObject in, String name) {
        JsonElement value = in.get(name);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
        }
        return value.getAsString();
    }
}
