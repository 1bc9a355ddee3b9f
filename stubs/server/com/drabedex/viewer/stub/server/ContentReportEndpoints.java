/*
 * Part of the viewer backend stand-in (see ViewerStubServer): content reports
 * (data.OwnerContentReportClient) and their public outcome
 * (contentinvestigation.ContentInvestigationOutcomeClient). A report is owned by the signed-in
 * user (Bearer) or, for a signed-out device, by its report capability (X-Report-Owner); the case
 * ID is derived from owner and request key as the client derives it. A case changes only through
 * {@link Reports#resolve}, the moderation decision.
 */
package com.drabedex.viewer.stub.server;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ContentReportEndpoints {
    private ContentReportEndpoints() {}

    private static final String[] REASONS = {"COPYRIGHT", "ILLEGAL_HARMFUL", "SEXUAL_VIOLENCE", "FRAUD_MISLEADING", "OTHER"};
    /** How many reports one owner may file a day. */
    static final int DAILY_LIMIT = 20;

    /** The reports filed, by case ID. */
    public static final class Reports {
        final Map<String, Report> byCase = new ConcurrentHashMap<>();

        /** The moderation decision: the case is resolved and its outcome recorded. */
        public void resolve(String caseId, String publicOutcome) {
            Report report = byCase.get(caseId);
            if (report == null) throw new IllegalArgumentException(caseId);
            synchronized (report) {
                report.status = "RESOLVED";
                report.outcome = publicOutcome;
                report.resolvedAt = System.currentTimeMillis();
            }
        }

        /** The cases one owner scope has filed. */
        public java.util.List<String> cases(String ownerScope) {
            java.util.List<String> out = new java.util.ArrayList<>();
            byCase.values().forEach(report -> { if (report.owner.equals(ownerScope)) out.add(report.caseId); });
            return out;
        }
    }

    static final class Report {
        final String caseId, owner;
        final JsonObject input;
        final long createdAt = System.currentTimeMillis();
        volatile String status = "RECEIVED", outcome;
        volatile long resolvedAt;

        Report(String caseId, String owner, JsonObject input) {
            this.caseId = caseId;
            this.owner = owner;
            this.input = input;
        }
    }

    public static Reports reports(StubState state) {
        return state.area(Reports.class, Reports::new);
    }

    static void register(Routes routes) {
        routes.post("/v1/content-reports/submit", ContentReportEndpoints::submit);
        routes.post("/v1/content-reports/query", call -> StubReply.ok(view(find(call))));
        routes.post("/v1/content-reports/outcome", call -> {
            Report report = find(call);
            long now = System.currentTimeMillis();
            JsonObject data = new JsonObject();
            synchronized (report) {
                boolean recorded = report.outcome != null;
                data.addProperty("report_id", report.caseId);
                data.addProperty("status", report.status);
                data.addProperty("source_state", recorded ? "RECORDED" : "NOT_RECORDED");
                data.add("public_outcome", recorded ? new com.google.gson.JsonPrimitive(report.outcome) : JsonNull.INSTANCE);
                data.add("resolved_at", recorded ? new com.google.gson.JsonPrimitive(StubReply.time(report.resolvedAt)) : JsonNull.INSTANCE);
            }
            data.addProperty("as_of", StubReply.time(now));
            // Only a signed-in owner's reading carries a validity window.
            if (call.bearer() != null) data.addProperty("valid_until", StubReply.time(now + 60_000L));
            else data.add("valid_until", JsonNull.INSTANCE);
            return StubReply.ok(data);
        });
    }

    /** "user:<id>" for a Bearer session, "report-device:<sha256 hex of the capability>" otherwise. */
    static String owner(StubCall call) {
        if (call.bearer() != null) return "user:" + call.account().userId;
        String capability = call.header("X-Report-Owner");
        if (capability == null || !capability.matches("[A-Za-z0-9_-]{43}")) {
            throw StubReply.refuse(401, 10101, "ACCESS_TOKEN_INVALID_OR_EXPIRED");
        }
        return "report-device:" + hex(StubState.sha256(capability));
    }

    static String caseId(String owner, String key) {
        return "CR_" + hex(StubState.sha256(owner + "\0" + key)).substring(0, 40);
    }

    private static StubReply submit(StubCall call) {
        String owner = owner(call);
        JsonObject in = call.json();
        String key = text(in, "request_key"), drama = text(in, "drama_id"), episode = text(in, "episode_id"),
                playback = text(in, "playback_session_id"), reason = text(in, "reason_code"), note = text(in, "note");
        if (in.size() != 6 || !key.matches("[A-Za-z0-9_-]{43}") || !drama.matches("[A-Za-z0-9_-]{1,48}")
                || !java.util.Arrays.asList(REASONS).contains(reason) || note.codePointCount(0, note.length()) > 2000
                || (!playback.isEmpty() && episode.isEmpty())) {
            throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
        }
        StubCatalog.Drama known = call.state.catalog.drama(drama);
        if (known == null || (!episode.isEmpty() && (call.state.catalog.episode(episode) == null
                || call.state.catalog.episode(episode).drama != known))) {
            throw StubReply.refuse(404, 10341, "VIEWER_DRAMA_NOT_FOUND");
        }
        Reports reports = reports(call.state);
        String caseId = caseId(owner, key);
        synchronized (reports) {
            Report existing = reports.byCase.get(caseId);
            if (existing != null) {
                if (!existing.input.equals(in)) throw StubReply.refuse(409, 10003, "IDEMPOTENCY_PAYLOAD_CONFLICT");
                return StubReply.ok(view(existing));
            }
            long today = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
            long filed = reports.byCase.values().stream().filter(r -> r.owner.equals(owner) && r.createdAt > today).count();
            if (filed >= DAILY_LIMIT) throw StubReply.refuse(429, 10385, "USER_CONTENT_REPORT_DAILY_LIMIT");
            Report report = new Report(caseId, owner, in);
            reports.byCase.put(caseId, report);
            return StubReply.ok(view(report));
        }
    }

    /** The case the body names, if this owner filed it; else 404 10384. */
    private static Report find(StubCall call) {
        String owner = owner(call);
        JsonObject in = call.json();
        Report report = in.size() == 1 && in.has("case_id") ? reports(call.state).byCase.get(text(in, "case_id")) : null;
        if (report == null || !report.owner.equals(owner)) throw StubReply.refuse(404, 10384, "USER_CONTENT_REPORT_NOT_FOUND");
        return report;
    }

    private static JsonObject view(Report report) {
        JsonObject data = new JsonObject();
        synchronized (report) {
            data.addProperty("case_id", report.caseId);
            for (String field : new String[] {"drama_id", "episode_id", "playback_session_id", "reason_code", "note"}) {
                data.add(field, report.input.get(field));
            }
            data.addProperty("status", report.status);
            data.addProperty("created_at", StubReply.time(report.createdAt));
            data.add("resolved_at", "RESOLVED".equals(report.status)
                    ? new com.google.gson.JsonPrimitive(StubReply.time(report.resolvedAt)) : JsonNull.INSTANCE);
        }
        return data;
    }

    private static String text(JsonObject in, String name) {
        if (!in.has(name) || !in.get(name).isJsonPrimitive() || !in.get(name).getAsJsonPrimitive().isString()) {
            throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
        }
        return in.get(name).getAsString();
    }

    static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }
}
