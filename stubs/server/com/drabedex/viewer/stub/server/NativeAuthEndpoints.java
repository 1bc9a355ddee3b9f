/*
 * Part of the viewer backend stand-in (see ViewerStubServer): the native-auth commands of
 * security.NativeAuthHttpGateway (notes/native-auth.md) — the security center's authenticator
 * setup, the sign-in of a registered device key (a LOGIN_PROOF message it signs), and a trusted
 * device's approval or denial of a new device (the DEVICE_APPROVAL message it signs). Signatures
 * are verified with the key the device registered. Replies carry flat data of strings (the login
 * reply excepted); a wrong password, code or proof is 401 10100 LOGIN_FAILED.
 */
package com.drabedex.viewer.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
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

    /** An issued proof message waiting for its signature, by its request id. */
    static final class Pending {
        final StubState.Account account;
        final AccountState.NativeDevice device;
        final byte[] challenge;
        final byte[] message;
        final long expiresAt;
        final AccountState.NativeDevice candidate;
        final String decision;

        Pending(StubState.Account account, AccountState.NativeDevice device, byte[] challenge, byte[] message,
                long expiresAt, AccountState.NativeDevice candidate, String decision) {
            this.account = account;
            this.device = device;
            this.challenge = challenge;
            this.message = message;
            this.expiresAt = expiresAt;
            this.candidate = candidate;
            this.decision = decision;
        }
    }

    static final class State {
        final Map<String, TotpSetup> totp = new ConcurrentHashMap<>();
        final Map<String, Pending> pending = new ConcurrentHashMap<>();
    }

    private static final long PROOF_TTL_MS = 5L * 60L * 1000L;
    private static final String APPROVAL_POLICY = "v1-acceptance-approval";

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
        registerDeviceSignIn(routes);
    }

    private static void registerDeviceSignIn(Routes routes) {
        routes.post("/v1/auth/native/login/challenge", call -> {
            JsonObject body = call.json();
            StubState.Account account = credentials(call, body);
            AccountState accounts = AccountState.of(call.state);
            AccountState.NativeDevice device = accounts.devices.get(ViewerAuthEndpoints.text(body, "device_id"));
            if (device == null || device.account != account || !"GRANT".equals(device.decision)) {
                throw StubReply.refuse(401, 10100, "LOGIN_FAILED");
            }
            byte[] challenge = random32();
            long expires = System.currentTimeMillis() + PROOF_TTL_MS;
            byte[] message = proofMessage("LOGIN_PROOF", accounts.number(account), device, call.requestId, expires, challenge);
            call.state.area(State.class, State::new).pending.put(call.requestId,
                    new Pending(account, device, challenge, message, expires, null, null));
            return StubReply.ok(strings("challenge", StubState.base64Url(challenge), "challenge_request_id", call.requestId,
                    "expires_at", StubReply.time(expires), "signing_bytes", StubState.base64Url(message)));
        });
        routes.post("/v1/auth/login", call -> {
            JsonObject body = call.json();
            StubState.Account account = credentials(call, body);
            Pending login = call.state.area(State.class, State::new).pending.remove(
                    ViewerAuthEndpoints.text(body, "challenge_request_id"));
            JsonObject proof = JsonParser.parseString(ViewerAuthEndpoints.text(body, "device_proof")).getAsJsonObject();
            if (login == null || login.account != account || login.candidate != null || login.expiresAt < System.currentTimeMillis()
                    || !login.device.deviceId.equals(ViewerAuthEndpoints.text(body, "device_id"))
                    || !StubState.base64Url(login.challenge).equals(ViewerAuthEndpoints.text(proof, "challenge"))
                    || !verifies(login.device, login.message, Base64.getUrlDecoder().decode(ViewerAuthEndpoints.text(proof, "signature")))) {
                throw StubReply.refuse(401, 10100, "LOGIN_FAILED");
            }
            StubState.Session session = call.state.openSession(account, login.device.deviceId, "SES-" + StubState.token());
            long now = System.currentTimeMillis();
            JsonObject user = new JsonObject();
            user.addProperty("user_id", account.userId);
            user.addProperty("display_name", account.displayName == null ? "" : account.displayName);
            user.addProperty("creator_status", "");
            user.addProperty("promoter_status", "");
            JsonArray roles = new JsonArray();
            account.roles.forEach(roles::add);
            user.add("roles", roles);
            JsonObject data = new JsonObject();
            data.addProperty("token_type", "Bearer");
            data.addProperty("access_token", session.accessToken);
            data.addProperty("refresh_token", session.refreshToken);
            data.addProperty("session_id", session.sessionId);
            data.addProperty("expires_in", (session.accessExpiresAt - now) / 1000L);
            data.addProperty("refresh_expires_in", (session.refreshExpiresAt - now) / 1000L);
            data.add("user", user);
            return StubReply.ok(data);
        });
        routes.post("/v1/auth/native/approval/context", call -> {
            StubState.Session session = call.session();
            AccountState.NativeDevice signer = signer(call, session);
            AccountState.NativeDevice candidate = candidate(call, session, ViewerAuthEndpoints.text(call.json(), "candidate_device_id"));
            return StubReply.ok(strings("uid", session.account.userId, "sid", session.sessionId,
                    "candidate_device_id", candidate.deviceId, "candidate_credential_id", Long.toString(candidate.credentialId),
                    "signer_device_id", signer.deviceId, "signer_credential_id", Long.toString(signer.credentialId)));
        });
        routes.post("/v1/auth/native/approval/issue", call -> {
            StubState.Session session = call.session();
            AccountState.NativeDevice signer = signer(call, session);
            JsonObject body = call.json();
            AccountState.NativeDevice candidate = byCredential(call, session, ViewerAuthEndpoints.text(body, "candidate_credential_id"));
            String decision = ViewerAuthEndpoints.text(body, "decision");
            if (!Long.toString(signer.credentialId).equals(ViewerAuthEndpoints.text(body, "signer_credential_id"))
                    || !("GRANT".equals(decision) || "DENY".equals(decision))) {
                throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
            }
            byte[] challenge = random32();
            long expires = System.currentTimeMillis() + PROOF_TTL_MS;
            byte[] message = approvalMessage(call, session, signer, candidate, decision, expires, challenge);
            call.state.area(State.class, State::new).pending.put(call.requestId,
                    new Pending(session.account, signer, challenge, message, expires, candidate, decision));
            return StubReply.ok(strings("challenge", StubState.base64Url(challenge), "challenge_request_id", call.requestId,
                    "expires_at", StubReply.time(expires), "signing_bytes", StubState.base64Url(message)));
        });
        routes.post("/v1/auth/native/approval/record", call -> {
            StubState.Session session = call.session();
            AccountState.NativeDevice signer = signer(call, session);
            JsonObject body = call.json();
            String requestId = ViewerAuthEndpoints.text(body, "challenge_request_id");
            Pending issued = call.state.area(State.class, State::new).pending.remove(requestId);
            if (issued == null || issued.candidate == null || issued.device != signer || issued.expiresAt < System.currentTimeMillis()
                    || !issued.decision.equals(ViewerAuthEndpoints.text(body, "decision"))
                    || !StubState.base64Url(issued.challenge).equals(ViewerAuthEndpoints.text(body, "challenge"))
                    || !StubState.base64Url(issued.message).equals(ViewerAuthEndpoints.text(body, "signing_bytes"))
                    || !verifies(signer, issued.message, Base64.getUrlDecoder().decode(ViewerAuthEndpoints.text(body, "android_signature")))) {
                throw StubReply.refuse(401, 10100, "LOGIN_FAILED");
            }
            AccountState accounts = AccountState.of(call.state);
            long trust;
            synchronized (accounts) {
                issued.candidate.decision = issued.decision;
                trust = accounts.trustVersions.merge(session.account.userId, 2L, (old, ignored) -> old + 1L);
            }
            return StubReply.ok(strings("decision_id", Long.toString(issued.candidate.credentialId), "decision", issued.decision,
                    "request_id", requestId, "trust_version", Long.toString(trust),
                    "recorded_at", StubReply.time(System.currentTimeMillis())));
        });
    }

    /** The account named by account_type EMAIL, account and password. */
    private static StubState.Account credentials(StubCall call, JsonObject body) {
        StubState.Account account = call.state.accountByEmail(ViewerAuthEndpoints.text(body, "account"));
        if (!"EMAIL".equals(ViewerAuthEndpoints.text(body, "account_type")) || account == null
                || !account.password.equals(ViewerAuthEndpoints.text(body, "password"))) {
            throw StubReply.refuse(401, 10100, "LOGIN_FAILED");
        }
        return account;
    }

    /** The trusted device key the session signed in with. */
    private static AccountState.NativeDevice signer(StubCall call, StubState.Session session) {
        AccountState.NativeDevice device = AccountState.of(call.state).devices.get(session.deviceId);
        if (device == null || device.account != session.account || !"GRANT".equals(device.decision)) {
            throw StubReply.refuse(401, 10100, "LOGIN_FAILED");
        }
        return device;
    }

    /** A device of the account that waits for approval. */
    private static AccountState.NativeDevice candidate(StubCall call, StubState.Session session, String deviceId) {
        AccountState.NativeDevice device = AccountState.of(call.state).devices.get(deviceId);
        if (device == null || device.account != session.account || device.decision != null) {
            throw StubReply.refuse(401, 10100, "LOGIN_FAILED");
        }
        return device;
    }

    private static AccountState.NativeDevice byCredential(StubCall call, StubState.Session session, String credentialId) {
        for (AccountState.NativeDevice device : AccountState.of(call.state).devices.values()) {
            if (Long.toString(device.credentialId).equals(credentialId)) return candidate(call, session, device.deviceId);
        }
        throw StubReply.refuse(401, 10100, "LOGIN_FAILED");
    }

    private static boolean verifies(AccountState.NativeDevice device, byte[] message, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(device.key);
        verifier.update(message);
        return verifier.verify(signature);
    }

    private static byte[] random32() {
        byte[] bytes = new byte[32];
        do {
            new SecureRandom().nextBytes(bytes);
        } while (java.util.Arrays.equals(bytes, new byte[32]));
        return bytes;
    }

    /** A device-proof message (security.DeviceProofMessage's canonical bytes), without approval fields. */
    static byte[] proofMessage(String purpose, long account, AccountState.NativeDevice device, String requestId,
            long expiresAt, byte[] challenge) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.write("drabeDex:android-device-proof:v1\u0000".getBytes(StandardCharsets.US_ASCII));
        out.writeByte(1);
        field(out, "production");
        field(out, purpose);
        out.writeLong(account);
        field(out, device.deviceId);
        field(out, "ANDROID");
        field(out, "ANDROID_KEYSTORE_EC_P256");
        out.write(device.digest);
        field(out, requestId);
        field(out, "");
        field(out, AccountState.trustedSource());
        out.writeLong(1L);
        for (int i = 0; i < 3; i++) field(out, "");
        out.writeLong(expiresAt / 1000L);
        out.write(challenge);
        return buffer.toByteArray();
    }

    /** The DEVICE_APPROVAL message (security.NativeApprovalV2Message's canonical bytes). */
    private static byte[] approvalMessage(StubCall call, StubState.Session session, AccountState.NativeDevice signer,
            AccountState.NativeDevice candidate, String decision, long expiresAt, byte[] challenge) throws Exception {
        AccountState accounts = AccountState.of(call.state);
        long account = accounts.number(session.account);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.write("drabeDex:native-device-approval:v2\u0000".getBytes(StandardCharsets.US_ASCII));
        out.writeByte(2);
        field(out, "DEVICE_APPROVAL");
        field(out, "production");
        out.writeLong(account);
        out.writeLong(account);
        out.writeLong(accounts.trustVersions.getOrDefault(session.account.userId, 1L));
        field(out, call.requestId);
        out.writeLong(expiresAt);
        out.write(challenge);
        for (AccountState.NativeDevice device : new AccountState.NativeDevice[] {candidate, signer}) {
            out.writeLong(account);
            out.writeLong(account);
            out.writeLong(device.credentialId);
            field(out, device.deviceId);
            field(out, "ANDROID");
            field(out, "ANDROID_KEYSTORE_EC_P256");
            out.write(device.digest);
            if (device == candidate) out.writeLong(1L);
        }
        field(out, session.sessionId);
        field(out, AccountState.trustedSource());
        field(out, decision);
        field(out, APPROVAL_POLICY);
        return buffer.toByteArray();
    }

    private static void field(DataOutputStream out, String value) throws Exception {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeShort(bytes.length);
        out.write(bytes);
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
