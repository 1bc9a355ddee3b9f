/*
 * Part of the viewer backend stand-in (see ViewerStubServer): the member's notifications — the
 * events the stand-in records (AccountState.notice), listed newest first in pages of up to 20
 * under an "n1.<scope>.<last id>" cursor, their texts, their read state and mark-all.
 */
package com.drabedex.viewer.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

final class NotificationEndpoints {
    private NotificationEndpoints() {}

    /** Title and body of each notification type (the messages' English text). */
    static final Map<String, String[]> MESSAGES = Map.of(
            "ACCOUNT_WELCOME", new String[] {"Welcome", "Your account is ready. Enjoy the dramas."},
            "SECURITY_NEW_SIGN_IN", new String[] {"New sign-in", "Your account was signed in on a new device."},
            "SECURITY_AUTHENTICATOR_ON", new String[] {"Authenticator on", "Sign-in now asks for a code from your authenticator app."},
            "SECURITY_DEVICE_APPROVAL", new String[] {"Device waiting", "A new device asks to sign in. Approve or deny it in the security center."},
            "SECURITY_RECOVERY_OPENED", new String[] {"Recovery started", "A recovery of your account was opened. If it was not you, withdraw it."});

    static void register(Routes routes) {
        routes.post("/v1/notifications/query", NotificationEndpoints::page);
        routes.post("/v1/notifications/messages/query", call -> {
            StubState.Account account = call.account();
            JsonObject body = call.json();
            String locale = ViewerAuthEndpoints.text(body, "locale");
            JsonArray items = new JsonArray();
            for (AccountState.Notification notification : requested(call, account, body)) {
                String[] text = MESSAGES.getOrDefault(notification.typeCode, new String[] {"Notice", "Open the app for details."});
                JsonObject message = new JsonObject();
                message.addProperty("title", text[0]);
                message.addProperty("body", text[1]);
                JsonObject item = new JsonObject();
                item.addProperty("notification_id", notification.id);
                item.add("message", message);
                items.add(item);
            }
            JsonObject data = new JsonObject();
            data.addProperty("locale", locale);
            data.addProperty("as_of", StubReply.time(System.currentTimeMillis()));
            data.add("items", items);
            return StubReply.ok(data);
        });
        routes.post("/v1/notifications/read-state/query", call -> {
            StubState.Account account = call.account();
            JsonArray items = new JsonArray();
            for (AccountState.Notification notification : requested(call, account, call.json())) {
                JsonObject item = new JsonObject();
                item.addProperty("notification_id", notification.id);
                item.add("read_at", notification.readAt == 0 ? JsonNull.INSTANCE
                        : new JsonPrimitive(StubReply.time(notification.readAt)));
                items.add(item);
            }
            JsonObject data = new JsonObject();
            data.addProperty("as_of", StubReply.time(System.currentTimeMillis()));
            data.add("items", items);
            return StubReply.ok(data);
        });
        routes.post("/v1/notifications/read-state/mark-all", call -> {
            StubState.Account account = call.account();
            long now = System.currentTimeMillis();
            long count = 0;
            for (AccountState.Notification notification : AccountState.of(call.state).notifications(account)) {
                if (notification.readAt == 0) {
                    notification.readAt = now;
                    count++;
                }
            }
            JsonObject data = new JsonObject();
            data.addProperty("as_of", StubReply.time(now));
            data.addProperty("newly_read_count", count);
            return StubReply.ok(data);
        });
    }

    private static StubReply page(StubCall call) {
        StubState.Account account = call.account();
        JsonObject body = call.json();
        int size = body.get("page_size").getAsInt();
        String cursor = ViewerAuthEndpoints.text(body, "cursor");
        String scope = ViewerAuthEndpoints.hex(StubState.sha256("notifications:" + account.userId));
        List<AccountState.Notification> all = AccountState.of(call.state).notifications(account);
        int start = 0;
        if (!cursor.isEmpty()) {
            String[] parts = cursor.split("\\.", -1);
            if (parts.length != 3 || !"n1".equals(parts[0]) || !scope.equals(parts[1])) {
                throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
            }
            String last = new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.US_ASCII);
            start = -1;
            for (int i = 0; i < all.size(); i++) if (all.get(i).id.equals(last)) start = i + 1;
            if (start < 0) throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
        }
        if (size < 1 || size > 20) throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
        JsonArray items = new JsonArray();
        int end = Math.min(all.size(), start + size);
        for (int i = start; i < end; i++) {
            AccountState.Notification notification = all.get(i);
            String key = "notification." + notification.typeCode.toLowerCase(java.util.Locale.ROOT);
            JsonObject item = new JsonObject();
            item.addProperty("notification_id", notification.id);
            item.addProperty("type_code", notification.typeCode);
            item.addProperty("title_key", key + ".title");
            item.addProperty("body_key", key + ".body");
            item.addProperty("created_at", StubReply.time(notification.createdAt));
            items.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("items", items);
        data.addProperty("as_of", StubReply.time(System.currentTimeMillis()));
        data.add("next_cursor", end < all.size() ? new JsonPrimitive("n1." + scope + "."
                + StubState.base64Url(all.get(end - 1).id.getBytes(StandardCharsets.US_ASCII))) : JsonNull.INSTANCE);
        return StubReply.ok(data);
    }

    /** The account's notifications named by notification_ids, in that order; an unknown one is 404. */
    private static List<AccountState.Notification> requested(StubCall call, StubState.Account account, JsonObject body) {
        List<AccountState.Notification> all = AccountState.of(call.state).notifications(account);
        List<AccountState.Notification> out = new ArrayList<>();
        for (JsonElement id : body.getAsJsonArray("notification_ids")) {
            AccountState.Notification found = null;
            for (AccountState.Notification notification : all) if (notification.id.equals(id.getAsString())) found = notification;
            if (found == null) throw StubReply.refuse(404, 10382, "USER_NOTIFICATION_NOT_FOUND");
            out.add(found);
        }
        return out;
    }
}
