/* Part of the viewer backend stand-in (see ViewerStubServer): the reply envelope and headers. */
package com.drabedex.viewer.stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A reply: the JSON envelope {@code {success, code, message, message_key, request_id, timestamp,
 * data}} that the clients parse, or raw bytes. Every reply carries {@code Cache-Control: no-store},
 * {@code Pragma: no-cache}, {@code X-Content-Type-Options: nosniff} and the echoed
 * {@code X-Request-ID}.
 */
public final class StubReply {
    /** Nulls are written (an error's {@code "data": null}); no HTML escaping. */
    public static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    /** UTC with exactly three fraction digits, the form every client accepts. */
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    final int status;
    private final String contentType;
    private final JsonElement data;
    private final int code;
    private final String key;
    private final byte[] raw;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String ownRequestId;

    private StubReply(int status, String contentType, JsonElement data, int code, String key, byte[] raw) {
        this.status = status;
        this.contentType = contentType;
        this.data = data;
        this.code = code;
        this.key = key;
        this.raw = raw;
    }

    /** 200, success envelope with code 10000, message "Success", message_key "SUCCESS". */
    public static StubReply ok(JsonElement data) {
        return new StubReply(200, "application/json; charset=utf-8", data, 10000, null, null);
    }

    /** Error envelope: success false, data null, message and message_key both {@code key}. */
    public static StubReply error(int status, int code, String key) {
        return new StubReply(status, "application/json; charset=utf-8", JsonNull.INSTANCE, code, key, null);
    }

    /** Bytes as they are (posters, media, manifests). */
    public static StubReply bytes(int status, String contentType, byte[] body) {
        return new StubReply(status, contentType, null, 0, null, body);
    }

    /** A JSON document without the envelope. */
    public static StubReply document(JsonElement json) {
        return bytes(200, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    /** Thrown by an endpoint to answer with an error envelope. */
    public static Refusal refuse(int status, int code, String key) {
        return new Refusal(error(status, code, key));
    }

    public StubReply header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /** Answers under this request ID instead of the call's (for clients that want their own ID form). */
    public StubReply requestId(String id) {
        ownRequestId = id;
        return this;
    }

    public static String time(long millis) {
        return TIME.format(Instant.ofEpochMilli(millis));
    }

    /** The envelope as sent for a request ID (also what tests of a reply may read). */
    JsonObject envelope(String requestId) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("success", key == null);
        envelope.addProperty("code", code);
        envelope.addProperty("message", key == null ? "Success" : key);
        envelope.addProperty("message_key", key == null ? "SUCCESS" : key);
        envelope.addProperty("request_id", requestId);
        envelope.addProperty("timestamp", time(System.currentTimeMillis()));
        envelope.add("data", data == null ? JsonNull.INSTANCE : data);
        return envelope;
    }

    void send(HttpExchange exchange, String requestId) throws IOException {
        if (ownRequestId != null) requestId = ownRequestId;
        byte[] body = raw != null ? raw : GSON.toJson(envelope(requestId)).getBytes(StandardCharsets.UTF_8);
        Headers out = exchange.getResponseHeaders();
        out.set("Content-Type", contentType);
        out.set("Cache-Control", "no-store");
        out.set("Pragma", "no-cache");
        out.set("X-Content-Type-Options", "nosniff");
        out.set("X-Request-ID", requestId);
        headers.forEach(out::set);
        boolean empty = body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(body);
            }
        }
    }

    public static final class Refusal extends RuntimeException {
        final StubReply reply;

        Refusal(StubReply reply) {
            super(reply.key, null, false, false);
            this.reply = reply;
        }
    }
}
