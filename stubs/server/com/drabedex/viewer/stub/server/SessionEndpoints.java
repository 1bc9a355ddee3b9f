/* Part of the viewer backend stand-in (see ViewerStubServer): the signed-in session's context. */
package com.drabedex.viewer.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

final class SessionEndpoints {
    private SessionEndpoints() {}

    static void register(Routes routes) {
        // A signed-out device (no or a dead access token) gets 401 10101. The current token of a
        // session the server ended (signed out, replayed, its account deleted) gets 403: no refresh
        // brings that session back, and the app's restore answers a 403 without one.
        routes.post("/v1/auth/session_context", call -> {
            if (call.state.revokedAccess(call.bearer())) throw StubReply.refuse(403, 10202, "SESSION_REVOKED");
            StubState.Session session = call.session();
            JsonObject data = new JsonObject();
            data.addProperty("user_id", session.account.userId);
            data.addProperty("session_id", session.sessionId);
            data.addProperty("account_status", session.account.status);
            JsonArray roles = new JsonArray();
            session.account.roles.forEach(roles::add);
            data.add("roles", roles);
            data.add("permissions", new JsonArray());
            data.add("creator_status", JsonNull.INSTANCE);
            data.add("promoter_status", JsonNull.INSTANCE);
            return HomeEndpoints.withLanguage(call, StubReply.ok(data));
        });
    }
}
