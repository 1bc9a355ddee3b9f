/* Part of the viewer backend stand-in (see ViewerStubServer): one request as the endpoints read it. */
package com.drabedex.viewer.stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StubCall {
    public final String method;
    /** Path without the query. */
    public final String path;
    public final byte[] body;
    public final StubState state;
    /** The client's X-Request-ID, or a fresh one; echoed in the reply header and envelope. */
    public final String requestId;
    private final HttpExchange exchange;
    private final Map<String, String> query = new LinkedHashMap<>();
    private JsonObject json;

    StubCall(HttpExchange exchange, StubState state) throws IOException {
        this.exchange = exchange;
        this.state = state;
        method = exchange.getRequestMethod();
        path = exchange.getRequestURI().getRawPath();
        body = exchange.getRequestBody().readAllBytes();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String sent = header("X-Request-ID");
        // A fresh ID is 64 lowercase hex digits, the form the native-auth clients require.
        requestId = sent != null ? sent : java.util.HexFormat.of().formatHex(StubState.sha256(StubState.token()));
    }

    /** First value of a request header, or null. */
    public String header(String name) {
        List<String> values = exchange.getRequestHeaders().get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public String query(String name) { return query.get(name); }

    /** The body as a JSON object; a body that is not one makes the reply 400 INVALID_REQUEST. */
    public JsonObject json() {
        if (json == null) {
            JsonElement parsed = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
            json = parsed.getAsJsonObject();
        }
        return json;
    }

    /** The bearer token of the Authorization header, or null. */
    public String bearer() {
        String value = header("Authorization");
        return value != null && value.startsWith("Bearer ") ? value.substring(7) : null;
    }

    /**
     * The signed-in session the access token names; refuses with 401 10101 when the token is
     * missing, unknown, expired or revoked.
     */
    public StubState.Session session() {
        StubState.Session session = state.sessionForAccess(bearer());
        if (session == null) throw StubReply.refuse(401, 10101, "ACCESS_TOKEN_INVALID_OR_EXPIRED");
        return session;
    }

    /** The account of {@link #session()}. */
    public StubState.Account account() { return session().account; }
}
