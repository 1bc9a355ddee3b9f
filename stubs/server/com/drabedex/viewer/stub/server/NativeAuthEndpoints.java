/*
 * Part of the viewer backend stand-in (see ViewerStubServer): the native-auth commands of
 * security.NativeAuthHttpGateway (notes/native-auth.md) — the security center's authenticator
 * setup. Replies carry flat data of strings; a wrong password or code is 401 10100 LOGIN_FAILED.
 */
package com.drabedex.viewer.stub.server;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class NativeAuthEndpoints {
    private NativeAuthEndpoints() {}

    private static final long ENROLLMENT_TTL_MS = 10L * 60L * 1000L;

    /** A begun authenticator setup, until its confirmation. */
    static final class TotpSetup {
        final String userId;
        final String secret;
        final String installId;
        final long expiresAt = System.currentTimeMillis() + ENROLLMENT_TTL_MS;

        TotpSetup(String userId, String secret, String installId) {
            this.userId = userId;
            this.secret = secret;
            this.installId = installId;
        }
    }

    static final class State {
        final Map<String, TotpSetup> totp = new ConcurrentHashMap<>();
    }

    static void register(Routes routes) {
        routes.post("/v1/account/security/totp/begin", call -> {
            StubState.Account account = owner(call);
            JsonObject body = call.json();
            TotpSetup setup = new TotpSetup(account.userId, AccountState.newTotpSecret(), b64url32(body, "install_id"));
            String token = "te_" + StubState.token();
            call.state.area(State.class, State::new).totp.put(token, setup);
            return StubReply.ok(strings("enrollment_token", token, "secret", setup.secret,
                    "expires_at", StubReply.time(setup.expiresAt)));
        });
        routes.post("/v1/account/security/totp/confirm", call -> {
            StubState.Account account = owner(call);
            JsonObject body = call.json();
            String token = ViewerAuthEndpoints.text(body, "enrollment_token");
            TotpSetup setup = call.state.area(State.class, State::new).totp.get(token);
            if (setup == null || !setup.userId.equals(account.userId) || setup.expiresAt < System.currentTimeMillis()
                    || !setup.installId.equals(b64url32(body, "install_id"))) {
                throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
            }
            if (!AccountState.totpMatches(setup.secret, ViewerAuthEndpoints.text(body, "code"))) {
                throw StubReply.refuse(401, 10100, "LOGIN_FAILED");
            }
            call.state.area(State.class, State::new).totp.remove(token);
            AccountState accounts = AccountState.of(call.state);
            accounts.enrollAuthenticator(account, setup.secret);
            accounts.notice(account, "SECURITY_AUTHENTICATOR_ON");
            return StubReply.ok(strings("enrolled_at", StubReply.time(System.currentTimeMillis())));
        });
    }

    /** The bearer session's account, when the body names it by email and its password. */
    static StubState.Account owner(StubCall call) {
        StubState.Account account = call.account();
        JsonObject body = call.json();
        if (!account.email.equalsIgnoreCase(ViewerAuthEndpoints.text(body, "email").trim())
                || !account.password.equals(ViewerAuthEndpoints.text(body, "password"))) {
            throw StubReply.refuse(401, 10100, "LOGIN_FAILED");
        }
        return account;
    }

    /** A member that is unpadded base64url of 32 bytes, not all zero (43 characters). */
    static String b64url32(JsonObject body, String key) {
        String value = ViewerAuthEndpoints.text(body, key);
        if (!value.matches("[A-Za-z0-9_-]{43}") || value.matches("A{43}")) {
            throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
        }
        return value;
    }

    /** A fresh native device id: "NND-" and unpadded base64url of 24 non-zero bytes. */
    static String deviceId() {
        byte[] bytes = new byte[24];
        java.security.SecureRandom random = new java.security.SecureRandom();
        for (int i = 0; i < bytes.length; i++) {
            do {
                bytes[i] = (byte) random.nextInt(256);
            } while (bytes[i] == 0);
        }
        return "NND-" + StubState.base64Url(bytes);
    }

    /** A flat data object of string values, from name/value pairs. */
    static JsonObject strings(String... pairs) {
        JsonObject data = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) data.addProperty(pairs[i], pairs[i + 1]);
        return data;
    }
}
