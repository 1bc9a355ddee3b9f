/* Part of the viewer backend stand-in (see ViewerStubServer): the signed-in session's context. */
package com.drabedex.viewer.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

final class SessionEndpoints {
    private SessionEndpoints() {}

    static void register(Routes routes) {
        // A signed-out device (no or a dead access token) gets 401 10101.
        routes.post("/v1/auth/session_context", call -> {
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
