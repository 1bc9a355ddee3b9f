/*
 * Part of the viewer backend stand-in (see ViewerStubServer): appeals of a restricted account
 * (data.RestrictedAppealClient, notes/appeal-paths.md). The owner verifies with password and
 * authenticator code, or password and the device key (CareKeyProofs), and gets a short
 * appeal-only token; with it the owner reads the account's
 * status targets and restriction records, uploads evidence, submits appeals and follows them.
 * Restrictions are placed and cases decided through {@link Appeals} (the review team's side).
 */
package com.drabedex.viewer.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppealEndpoints {
    private AppealEndpoints() {}

    private static final long TOKEN_TTL_MS = 15L * 60L * 1000L;

    /** Restrictions, appeal tokens, cases and evidence. */
    public static final class Appeals {
        final Map<String, List<JsonObject>> restrictions = new ConcurrentHashMap<>();
        final Map<String, Grant> tokens = new ConcurrentHashMap<>();
        final Map<String, Case> cases = new ConcurrentHashMap<>();
        final Map<String, Case> byCommand = new ConcurrentHashMap<>();
        final Map<String, Evidence> byUpload = new ConcurrentHashMap<>();
        final Map<String, CareKeyProofs.Attempt> keyAttempts = new ConcurrentHashMap<>();

        /** Places a restriction record on the account; returns its ID. */
        public String restrict(String userId, String publicType, String reasonCode, String... blocked) {
            JsonObject row = new JsonObject();
            String id = StubState.id("rs");
            row.addProperty("restriction_id", id);
            row.add("public_type", publicType == null ? JsonNull.INSTANCE : new JsonPrimitive(publicType));
            row.add("public_reason_code", reasonCode == null ? JsonNull.INSTANCE : new JsonPrimitive(reasonCode));
            row.addProperty("impact_known", true);
            JsonArray capabilities = new JsonArray();
            for (String capability : blocked) capabilities.add(capability);
            row.add("blocked_capabilities", capabilities);
            restrictions.computeIfAbsent(userId, ignored -> new ArrayList<>()).add(row);
            return id;
        }

        /** The owner's cases, newest first. */
        public List<String> cases(String userId) {
            List<Case> own = new ArrayList<>();
            cases.values().forEach(c -> { if (c.owner.equals(userId)) own.add(c); });
            own.sort((a, b) -> Long.compare(b.submittedAt, a.submittedAt));
            List<String> out = new ArrayList<>();
            own.forEach(c -> out.add(c.id));
            return out;
        }

        /** The statement and evidence receipts of a case. */
        public JsonObject submitted(String caseId) {
            return cases.get(caseId).request.deepCopy();
        }

        /** The review: the case goes into review, then is resolved with the public code. */
        public void decide(String caseId, String resolution) {
            Case appeal = cases.get(caseId);
            synchronized (appeal) {
                if ("RECEIVED".equals(appeal.status)) appeal.step("IN_REVIEW");
                appeal.resolution = resolution;
                appeal.step("RESOLVED");
            }
        }
    }

    static final class Grant {
        final StubState.Account account;
        final long expiresAt = System.currentTimeMillis() + TOKEN_TTL_MS;

        Grant(StubState.Account account) {
            this.account = account;
        }
    }

    static final class Case {
        final String id = StubState.id("ac"), owner;
        final JsonObject request;
        final long submittedAt = System.currentTimeMillis();
        final JsonArray events = new JsonArray();
        String status, resolution;

        Case(String owner, JsonObject request) {
            this.owner = owner;
            this.request = request;
            step("RECEIVED");
        }

        void step(String next) {
            status = next;
            JsonObject event = new JsonObject();
            event.addProperty("status", next);
            event.addProperty("occurred_at", StubReply.time(System.currentTimeMillis()));
            events.add(event);
        }

        JsonObject summary() {
            JsonObject summary = new JsonObject();
            summary.addProperty("case_id", id);
            summary.addProperty("status", status);
            summary.addProperty("submitted_at", StubReply.time(submittedAt));
            summary.add("public_resolution_code", resolution == null ? JsonNull.INSTANCE : new JsonPrimitive(resolution));
            return summary;
        }
    }

    static final class Evidence {
        final String owner, command;
        final JsonObject request, reply;

        Evidence(String owner, String command, JsonObject request, JsonObject reply) {
            this.owner = owner;
            this.command = command;
            this.request = request;
            this.reply = reply;
        }
    }

    public static Appeals appeals(StubState state) {
        return state.area(Appeals.class, Appeals::new);
    }

    static void register(Routes routes) {
        routes.post("/v1/auth/appeal/recover", AppealEndpoints::recover);
        routes.post("/v1/auth/appeal/android/challenge", call -> {
            JsonObject in = call.json();
            StubState.Account account = credentials(call, in);
            if (in.size() != 4) throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
            CareKeyProofs.Attempt attempt = CareKeyProofs.issue(call.state, account, SupportEndpoints.string(in, "device_id"),
                    SupportEndpoints.string(in, "client_instance_id"), "APPEAL_REAUTH", "AAR-");
            appeals(call.state).keyAttempts.put(attempt.id, attempt);
            return StubReply.ok(attempt.json());
        });
        routes.post("/v1/auth/appeal/android/complete", call -> {
            JsonObject in = call.json();
            StubState.Account account = credentials(call, in);
            CareKeyProofs.Attempt attempt = appeals(call.state).keyAttempts.remove(SupportEndpoints.string(in, "attempt_id"));
            if (in.size() != 7 || attempt == null || attempt.account != account
                    || !attempt.device.deviceId.equals(SupportEndpoints.string(in, "device_id"))
                    || !attempt.client.equals(SupportEndpoints.string(in, "client_instance_id"))
                    || !attempt.challenge.equals(SupportEndpoints.string(in, "challenge"))
                    || !attempt.signedBy(SupportEndpoints.string(in, "signature"))) {
                throw StubReply.refuse(401, 10100, "LOGIN_FAILED");
            }
            return grant(call, account);
        });
        routes.post("/v1/account/appeals/restrictions/query", call -> {
            StubState.Account account = owner(call);
            cursor(call);
            JsonArray targets = new JsonArray();
            if ("FROZEN".equals(account.status) || "SUSPENDED".equals(account.status)) {
                JsonObject row = new JsonObject();
                JsonObject target = new JsonObject();
                target.addProperty("kind", "ACCOUNT_STATUS");
                row.add("target", target);
                row.addProperty("source_status", account.status);
                row.addProperty("public_reason_code", "RISK_REVIEW");
                row.addProperty("impact_known", true);
                JsonArray blocked = new JsonArray();
                blocked.add("ORDINARY_SIGN_IN");
                row.add("blocked_capabilities", blocked);
                targets.add(row);
            }
            JsonArray records = new JsonArray();
            appeals(call.state).restrictions.getOrDefault(account.userId, List.of()).forEach(records::add);
            JsonObject data = new JsonObject();
            data.addProperty("as_of", StubReply.time(System.currentTimeMillis()));
            data.add("status_targets", targets);
            data.add("restrictions", records);
            data.add("next_cursor", JsonNull.INSTANCE);
            return StubReply.ok(data);
        });
        routes.post("/v1/account/appeals/query", call -> {
            StubState.Account account = owner(call);
            cursor(call);
            Appeals appeals = appeals(call.state);
            JsonArray items = new JsonArray();
            for (String id : appeals.cases(account.userId)) {
                if (items.size() == 20) break;
                items.add(appeals.cases.get(id).summary());
            }
            JsonObject data = new JsonObject();
            data.addProperty("as_of", StubReply.time(System.currentTimeMillis()));
            data.add("items", items);
            data.add("next_cursor", JsonNull.INSTANCE);
            return StubReply.ok(data);
        });
        routes.post("/v1/account/appeals/submit", AppealEndpoints::submit);
        routes.post("/v1/account/appeals/receipt", call -> {
            StubState.Account account = owner(call);
            Case appeal = appeals(call.state).byCommand.get(SupportEndpoints.string(call.json(), "command_key"));
            boolean found = appeal != null && appeal.owner.equals(account.userId);
            JsonObject data = new JsonObject();
            data.addProperty("found", found);
            data.add("receipt", found ? appeal.summary() : JsonNull.INSTANCE);
            return StubReply.ok(data);
        });
        routes.post("/v1/account/appeals/detail", call -> {
            StubState.Account account = owner(call);
            Case appeal = appeals(call.state).cases.get(SupportEndpoints.string(call.json(), "case_id"));
            if (appeal == null || !appeal.owner.equals(account.userId)) throw StubReply.refuse(404, 10404, "APPEAL_CASE_NOT_FOUND");
            JsonObject data = new JsonObject();
            synchronized (appeal) {
                data.add("case", appeal.summary());
                data.add("statement", appeal.request.get("statement"));
                data.add("public_events", appeal.events.deepCopy());
                data.add("notice", "RESOLVED".equals(appeal.status)
                        ? new JsonPrimitive("The review of this appeal has ended.") : JsonNull.INSTANCE);
            }
            return StubReply.ok(data);
        });
        routes.post("/v1/account/appeals/evidence/upload", AppealEndpoints::upload);
        routes.post("/v1/account/appeals/evidence/receipt", call -> {
            StubState.Account account = owner(call);
            Evidence evidence = appeals(call.state).byUpload.get(SupportEndpoints.string(call.json(), "upload_key"));
            boolean found = evidence != null && evidence.owner.equals(account.userId);
            JsonObject data = new JsonObject();
            data.addProperty("found", found);
            data.add("receipt", found ? evidence.reply : JsonNull.INSTANCE);
            return StubReply.ok(data);
        });
    }

    /** The owner of the "Authorization: Appeal <token>" grant; an unknown or expired token is refused. */
    static StubState.Account owner(StubCall call) {
        String header = call.header("Authorization");
        Grant grant = header != null && header.startsWith("Appeal ")
                ? appeals(call.state).tokens.get(header.substring(7)) : null;
        if (grant == null || grant.expiresAt <= System.currentTimeMillis()) {
            throw StubReply.refuse(401, 10101, "APPEAL_TOKEN_INVALID_OR_EXPIRED");
        }
        return grant.account;
    }

    /** Every listing fits one page here: only the first page ("") is asked for. */
    private static void cursor(StubCall call) {
        if (!"".equals(SupportEndpoints.string(call.json(), "cursor"))) throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
    }

    /** The account the body's email and password name, for a well-formed client instance; else 401. */
    private static StubState.Account credentials(StubCall call, JsonObject in) {
        StubState.Account account = call.state.accountByEmail(SupportEndpoints.string(in, "email"));
        if (account == null || !account.password.equals(SupportEndpoints.string(in, "password"))
                || !SupportEndpoints.string(in, "client_instance_id").matches("CI_[A-Za-z0-9_-]{43}")) {
            throw StubReply.refuse(401, 10100, "LOGIN_FAILED");
        }
        return account;
    }

    private static StubReply recover(StubCall call) {
        JsonObject in = call.json();
        StubState.Account account = credentials(call, in);
        if (in.size() != 5 || !"TOTP".equals(SupportEndpoints.string(in, "factor_type"))
                || !AccountState.of(call.state).totpMatches(account, SupportEndpoints.string(in, "factor"))) {
            throw StubReply.refuse(401, 10100, "LOGIN_FAILED");
        }
        return grant(call, account);
    }

    /** An appeal-only grant for the verified owner. */
    private static StubReply grant(StubCall call, StubState.Account account) {
        String token = "ap_" + StubState.token();
        Grant grant = new Grant(account);
        appeals(call.state).tokens.put(token, grant);
        JsonObject data = new JsonObject();
        data.addProperty("authority_type", "APPEAL_ONLY");
        data.addProperty("appeal_token", token);
        data.addProperty("expires_at", StubReply.time(grant.expiresAt));
        data.addProperty("user_id", account.userId);
        return StubReply.ok(data);
    }

    /** The target must be one the owner has: the frozen or suspended account, or one of its restrictions. */
    private static void checkTarget(StubCall call, StubState.Account account, JsonElement value) {
        JsonObject target = value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
        String kind = target.has("kind") ? SupportEndpoints.string(target, "kind") : "";
        boolean known = "ACCOUNT_STATUS".equals(kind) && target.size() == 1
                && ("FROZEN".equals(account.status) || "SUSPENDED".equals(account.status));
        if ("RESTRICTION".equals(kind) && target.size() == 2) {
            String id = SupportEndpoints.string(target, "restriction_id");
            for (JsonObject row : appeals(call.state).restrictions.getOrDefault(account.userId, List.of())) {
                known |= row.get("restriction_id").getAsString().equals(id);
            }
        }
        if (!known) throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
    }

    private static StubReply submit(StubCall call) {
        StubState.Account account = owner(call);
        JsonObject in = call.json();
        String key = SupportEndpoints.string(in, "command_key"), statement = SupportEndpoints.string(in, "statement");
        Appeals appeals = appeals(call.state);
        synchronized (appeals) {
            Case earlier = appeals.byCommand.get(key);
            if (earlier != null) {
                if (!earlier.owner.equals(account.userId) || !earlier.request.equals(in)) {
                    throw StubReply.refuse(409, 10003, "IDEMPOTENCY_PAYLOAD_CONFLICT");
                }
                return StubReply.ok(earlier.summary());
            }
            checkTarget(call, account, in.get("target"));
            JsonArray receipts = in.getAsJsonArray("evidence_receipts");
            int bytes = statement.getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
            if (in.size() != 4 || !key.matches("APR-[A-Za-z0-9_-]{43}") || statement.isBlank() || bytes > 8192
                    || receipts.size() > 4) {
                throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
            }
            for (JsonElement receipt : receipts) {
                boolean uploaded = false;
                for (Evidence evidence : appeals.byUpload.values()) {
                    uploaded |= evidence.command.equals(key) && evidence.owner.equals(account.userId)
                            && evidence.reply.get("receipt").equals(receipt);
                }
                if (!uploaded) throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
            }
            Case appeal = new Case(account.userId, in);
            appeals.cases.put(appeal.id, appeal);
            appeals.byCommand.put(key, appeal);
            return StubReply.ok(appeal.summary());
        }
    }

    private static StubReply upload(StubCall call) {
        StubState.Account account = owner(call);
        JsonObject in = call.json();
        String uploadKey = SupportEndpoints.string(in, "upload_key"), command = SupportEndpoints.string(in, "command_key");
        Appeals appeals = appeals(call.state);
        synchronized (appeals) {
            Evidence earlier = appeals.byUpload.get(uploadKey);
            if (earlier != null) {
                if (!earlier.owner.equals(account.userId) || !earlier.request.equals(in)) {
                    throw StubReply.refuse(409, 10003, "IDEMPOTENCY_PAYLOAD_CONFLICT");
                }
                return StubReply.ok(earlier.reply);
            }
            checkTarget(call, account, in.get("target"));
            byte[] bytes = Base64.getDecoder().decode(SupportEndpoints.string(in, "content_base64"));
            String sha = ContentReportEndpoints.hex(StubState.sha256(bytes));
            if (in.size() != 6 || !uploadKey.matches("AUP-[A-Za-z0-9_-]{43}") || !command.matches("APR-[A-Za-z0-9_-]{43}")
                    || !sha.equals(SupportEndpoints.string(in, "sha256")) || bytes.length > 8 * 1024 * 1024
                    || !SupportEndpoints.string(in, "mime_type").equals(SupportEndpoints.image(bytes))) {
                throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("upload_key", uploadKey);
            reply.addProperty("evidence_id", StubState.id("ev"));
            reply.addProperty("receipt", ContentReportEndpoints.hex(StubState.sha256(uploadKey + ":" + sha)));
            appeals.byUpload.put(uploadKey, new Evidence(account.userId, command, in, reply));
            return StubReply.ok(reply);
        }
    }
}
