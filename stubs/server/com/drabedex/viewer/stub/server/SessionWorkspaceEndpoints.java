/*
 * Part of the viewer backend stand-in (see ViewerStubServer): the session workspace
 * (sessionworkspace.SessionWorkspaceClient) — the current session's facts, the account's session
 * list in pages, and revoking one of them.
 */
package com.drabedex.viewer.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.List;

final class SessionWorkspaceEndpoints {
    private SessionWorkspaceEndpoints() {}

    static void register(Routes routes) {
        routes.post("/v1/auth/session-workspace/query", call -> {
            StubState.Session session = call.session();
            JsonObject data = new JsonObject();
            data.addProperty("user_id", session.account.userId);
            data.addProperty("session_id", session.sessionId);
            data.addProperty("device_id", session.deviceId);
            data.addProperty("as_of", StubReply.time(System.currentTimeMillis()));
            data.addProperty("access_expires_at", StubReply.time(session.accessExpiresAt));
            data.addProperty("refresh_absolute_expires_at", StubReply.time(session.refreshExpiresAt));
            return StubReply.ok(data);
        });
        routes.post("/v1/auth/sessions/list", SessionWorkspaceEndpoints::list);
        routes.post("/v1/auth/sessions/revoke", call -> {
            StubState.Session current = call.session();
            StubState.Session target = call.state.session(ViewerAuthEndpoints.text(call.json(), "session_id"));
            if (target == null || target.account != current.account) throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
            call.state.revoke(target);
            JsonObject data = new JsonObject();
            data.addProperty("revoked", true);
            return StubReply.ok(data);
        });
    }

    /** The account's live sessions, newest first, 1..50 a page; the cursor is the next index. */
    private static StubReply list(StubCall call) {
        StubState.Session current = call.session();
        JsonObject body = call.json();
        JsonElement limitValue = body.get("limit");
        int limit = limitValue == null ? 50 : limitValue.getAsInt();
        int start = 0;
        if (body.has("cursor")) {
            String cursor = ViewerAuthEndpoints.text(body, "cursor");
            if (!cursor.matches("c[0-9]{1,6}")) throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
            start = Integer.parseInt(cursor.substring(1));
        }
        if (limit < 1 || limit > 50) throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
        long now = System.currentTimeMillis();
        List<StubState.Session> live = call.state.sessions(current.account);
        live.removeIf(session -> !session.active(now));
        java.util.Collections.reverse(live);
        JsonArray sessions = new JsonArray();
        for (int i = start; i < Math.min(live.size(), start + limit); i++) {
            StubState.Session session = live.get(i);
            JsonObject item = new JsonObject();
            item.addProperty("session_id", session.sessionId);
            item.add("device_name", JsonNull.INSTANCE);
            item.addProperty("platform", "ANDROID");
            item.add("app_version", JsonNull.INSTANCE);
            item.addProperty("login_time", StubReply.time(session.createdAt));
            item.add("last_active_at", JsonNull.INSTANCE);
            item.add("region", JsonNull.INSTANCE);
            item.addProperty("current", session == current);
            sessions.add(item);
        }
        boolean more = start + limit < live.size();
        JsonObject data = new JsonObject();
        data.add("sessions", sessions);
        data.addProperty("has_more", more);
        data.addProperty("as_of", StubReply.time(now));
        data.add("next_cursor", more ? new com.google.gson.JsonPrimitive("c" + (start + limit)) : JsonNull.INSTANCE);
        return StubReply.ok(data);
    }
}
