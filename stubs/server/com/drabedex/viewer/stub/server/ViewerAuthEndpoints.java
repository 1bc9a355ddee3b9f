/*
 * Part of the viewer backend stand-in (see ViewerStubServer): the password sign-in of
 * security.ViewerPasswordSessionGateway (device challenge, login with an authenticator or emailed
 * code when the account asks for one, refresh) and the session's logout and device context. The
 * device proof is checked for form and consistency: the challenge it was given, the device id
 * that its public key makes, and the ECDSA signature over the signed fields.
 */
package com.drabedex.viewer.stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;

final class ViewerAuthEndpoints {
    private ViewerAuthEndpoints() {}

    static void register(Routes routes) {
        routes.post("/v1/auth/viewer/device-challenge", ViewerAuthEndpoints::challenge);
        routes.post("/v1/auth/viewer/login", ViewerAuthEndpoints::login);
        routes.post("/v1/auth/viewer/refresh", ViewerAuthEndpoints::refresh);
        routes.post("/v1/auth/logout", call -> {
            call.state.revoke(call.session());
            JsonObject data = new JsonObject();
            data.addProperty("revoked", true);
            return StubReply.ok(data);
        });
        routes.post("/v1/auth/session_device_context", call -> {
            StubState.Session session = call.session();
            JsonObject data = new JsonObject();
            data.addProperty("user_id", session.account.userId);
            data.addProperty("session_id", session.sessionId);
            data.addProperty("device_id", session.deviceId);
            return StubReply.ok(data);
        });
    }

    /** A required string member; anything else is 400 INVALID_REQUEST. */
    static String text(JsonObject body, String key) {
        JsonElement value = body.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
        }
        return value.getAsString();
    }

    private static StubReply challenge(StubCall call) {
        JsonObject body = call.json();
        String device = text(body, "device_id");
        String key = text(body, "public_key");
        String operation = text(body, "operation");
        if (!("LOGIN".equals(operation) || "REFRESH".equals(operation)) || !device.equals(deviceId(key))) {
            throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
        }
        long expires = System.currentTimeMillis() + 5L * 60L * 1000L;
        AccountState.Challenge challenge = new AccountState.Challenge(
                StubState.id("ch"), StubState.token(), device, key, operation, expires);
        AccountState.of(call.state).challenges.put(challenge.id, challenge);
        JsonObject data = new JsonObject();
        data.addProperty("challenge_id", challenge.id);
        data.addProperty("nonce", challenge.nonce);
        data.addProperty("expires_at", StubReply.time(expires));
        return StubReply.ok(data);
    }

    private static StubReply login(StubCall call) throws Exception {
        JsonObject body = call.json();
        String email = text(body, "email");
        String password = text(body, "password");
        String totp = text(body, "totp_code");
        String emailCode = text(body, "email_code");
        String device = text(body, "device_id");
        if (!"ANDROID".equals(text(body, "platform"))) throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
        String digest = emailCode.isEmpty()
                ? lengthPrefixed(email, password, totp, "ANDROID")
                : lengthPrefixed(email, password, totp, emailCode, "ANDROID");
        proof(call, body, "LOGIN", digest);
        AccountState accounts = AccountState.of(call.state);
        StubState.Account account = call.state.accountByEmail(email);
        if (account == null || !account.password.equals(password) || !"ACTIVE".equals(account.status)) {
            throw StubReply.refuse(401, 10100, "LOGIN_FAILED");
        }
        if (accounts.hasAuthenticator(account)) {
            if (totp.isEmpty()) return mfa("AUTHENTICATOR");
            if (!accounts.totpMatches(account, totp)) throw StubReply.refuse(401, 10100, "LOGIN_FAILED");
        } else if (newDevice(call.state, account, device)) {
            // A device the account never signed in from needs the code mailed to the account's
            // address, unless it is the account's first device.
            if (emailCode.isEmpty()) {
                accounts.mail(account.email, "LOGIN");
                return mfa("EMAIL_CODE");
            }
            if (!accounts.redeem(account.email, "LOGIN", emailCode)) {
                throw StubReply.refuse(401, 10100, "LOGIN_FAILED");
            }
            accounts.notice(account, "SECURITY_NEW_SIGN_IN");
        }
        StubState.Session session = call.state.openSession(account, device);
        JsonObject data = tokens(session);
        JsonObject user = new JsonObject();
        user.addProperty("user_id", account.userId);
        user.addProperty("display_name", account.displayName);
        data.add("user", user);
        return StubReply.ok(data);
    }

    private static StubReply refresh(StubCall call) throws Exception {
        JsonObject body = call.json();
        String token = text(body, "refresh_token");
        String device = text(body, "device_id");
        proof(call, body, "REFRESH", hex(StubState.sha256(token)));
        StubState.Session session = call.state.sessionForRefresh(token);
        if (session == null || !device.equals(session.deviceId)) {
            throw StubReply.refuse(401, 10103, "REFRESH_TOKEN_INVALID_OR_EXPIRED");
        }
        switch (call.state.refresh(token)) {
            case ROTATED: return StubReply.ok(tokens(session));
            case REPLAYED: throw StubReply.refuse(401, 10105, "REFRESH_TOKEN_REPLAYED");
            default: throw StubReply.refuse(401, 10103, "REFRESH_TOKEN_INVALID_OR_EXPIRED");
        }
    }

    private static StubReply mfa(String method) {
        JsonObject data = new JsonObject();
        data.addProperty("status", "MFA_REQUIRED");
        data.addProperty("mfa_method", method);
        return StubReply.ok(data);
    }

    private static JsonObject tokens(StubState.Session session) {
        long now = System.currentTimeMillis();
        JsonObject data = new JsonObject();
        data.addProperty("status", "SIGNED_IN");
        data.addProperty("token_type", "Bearer");
        data.addProperty("access_token", session.accessToken);
        data.addProperty("expires_in", Math.max(1L, (session.accessExpiresAt - now) / 1000L));
        data.addProperty("refresh_token", session.refreshToken);
        data.addProperty("refresh_expires_in", Math.max(0L, (session.refreshExpiresAt - now) / 1000L));
        data.addProperty("session_id", session.sessionId);
        return data;
    }

    /** True when the account has signed in before, but never from this device. */
    static boolean newDevice(StubState state, StubState.Account account, String device) {
        boolean any = false;
        for (StubState.Session session : state.sessions(account)) {
            if (device.equals(session.deviceId)) return false;
            any = true;
        }
        return any;
    }

    /**
     * Checks the proof object: the challenge was issued for this device, key and operation, is
     * unexpired and unused (it is used up now), and the signature verifies over the signed fields.
     */
    private static void proof(StubCall call, JsonObject body, String operation, String digest) throws Exception {
        String device = text(body, "device_id");
        String key = text(body, "public_key");
        JsonElement proofValue = body.get("proof");
        if (proofValue == null || !proofValue.isJsonObject()) throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
        JsonObject proof = proofValue.getAsJsonObject();
        AccountState.Challenge challenge = AccountState.of(call.state).challenges.remove(text(proof, "challenge_id"));
        if (challenge == null || challenge.expiresAt < System.currentTimeMillis()
                || !challenge.operation.equals(operation) || !challenge.deviceId.equals(device)
                || !challenge.publicKey.equals(key) || !device.equals(deviceId(key))) {
            throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
        }
        String message = "vertical-drama:viewer-auth:v1\n" + operation + '\n' + device + '\n'
                + challenge.id + '\n' + challenge.nonce + '\n' + digest;
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey(key));
        verifier.update(message.getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(Base64.getDecoder().decode(text(proof, "signature")))) {
            throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
        }
    }

    private static PublicKey publicKey(String base64) throws Exception {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    /** "DEV-" and the unpadded base64url SHA-256 of the public key's DER. */
    static String deviceId(String publicKey) {
        try {
            return "DEV-" + StubState.base64Url(StubState.sha256(Base64.getDecoder().decode(publicKey)));
        } catch (IllegalArgumentException malformed) {
            throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
        }
    }

    /** SHA-256 hex of the fields written as "<byte length>:<bytes>" one after another. */
    private static String lengthPrefixed(String... fields) {
        StringBuilder canonical = new StringBuilder();
        for (String field : fields) {
            canonical.append(field.getBytes(StandardCharsets.UTF_8).length).append(':').append(field);
        }
        return hex(StubState.sha256(canonical.toString()));
    }

    static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }
}
