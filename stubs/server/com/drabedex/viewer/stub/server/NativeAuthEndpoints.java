/*
 * Part of the viewer backend stand-in (see ViewerStubServer): the native-auth commands of
 * security.NativeAuthHttpGateway (notes/native-auth.md) — the security center's authenticator
 * setup, the enrollment of a device key (the account's first device, or a new device of an account
 * that has one) and its activation, the sign-in of a registered device key (a LOGIN_PROOF message
 * it signs), and a trusted device's approval or denial of a new device (the DEVICE_APPROVAL message
 * it signs). Signatures are verified with the key the device registered. Replies carry flat data
 * of strings (the login reply excepted); a wrong password, code or proof is 401 10100 LOGIN_FAILED.
 */
package com.drabedex.viewer.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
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

    /**
     * A device key's enrollment by its idempotency key: the issued nonce, the attested key taken for
     * it, and the activation the key signs. A first device's key becomes the account's active device
     * once activated; a new device's key waits for the active device's decision.
     */
    static final class Enrollment {
        final StubState.Account account;
        final boolean newDevice;
        final String installId;
        final String deviceId = deviceId();
        final String requestId = "ENR-" + StubState.token();
        final byte[] nonce = random32();
        final long expiresAt = System.currentTimeMillis() + ENROLLMENT_TTL_MS;
        PublicKey key;
        byte[] digest;
        long recordedAt;
        AccountState.NativeDevice device;
        String activationKey;
        String activationRequestId;
        byte[] challenge;
        byte[] message;
        long activationExpires;
        /** The account's trust version when the activation was issued; activation moves it on by one. */
        long trust;
        long activatedAt;

        Enrollment(StubState.Account account, boolean newDevice, String installId) {
            this.account = account;
            this.newDevice = newDevice;
            this.installId = installId;
        }
    }

    static final class State {
        final Map<String, TotpSetup> totp = new ConcurrentHashMap<>();
        final Map<String, Pending> pending = new ConcurrentHashMap<>();
        final Map<String, Enrollment> enrollments = new ConcurrentHashMap<>();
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
        registerEnrollment(routes);
        registerDeviceSignIn(routes);
    }

    private static void registerEnrollment(Routes routes) {
        for (boolean newDevice : new boolean[] {false, true}) {
            String base = newDevice ? "/v1/auth/native/new/" : "/v1/auth/native/first/";
            routes.post(base + "issue", call -> issue(call, newDevice));
            routes.post(base + "finish", call -> finish(call, newDevice));
            routes.post(base + "activation/issue", call -> activationIssue(call, newDevice));
            routes.post(base + "activation/finish", call -> activationFinish(call, newDevice));
        }
    }

    /**
     * Issues the enrollment nonce, once per idempotency key. The account's first device enrolls only
     * while the account has no device key; otherwise the reply is the account's first enrollment,
     * already recorded, without a nonce. A new device enrolls only beside an active device.
     */
    private static StubReply issue(StubCall call, boolean newDevice) {
        JsonObject body = call.json();
        StubState.Account account = enrollee(call, body);
        AccountState accounts = AccountState.of(call.state);
        if (!accounts.totpMatches(account, ViewerAuthEndpoints.text(body, "totp_code"))) {
            throw StubReply.refuse(401, 10100, "LOGIN_FAILED");
        }
        String installId = b64url32(body, "install_id");
        String key = b64url32(body, "idempotency_key");
        State state = call.state.area(State.class, State::new);
        synchronized (state) {
            Enrollment known = state.enrollments.get(key);
            if (known == null) {
                AccountState.NativeDevice active = activeDevice(accounts, account);
                if (!newDevice && active != null) {
                    JsonObject first = strings("status", "ENROLLED", "device_id", active.deviceId, "request_id", call.requestId,
                            "candidate_version", "1", "recorded_at", StubReply.time(active.registeredAt));
                    return StubReply.ok(first);
                }
                if (newDevice && active == null) throw StubReply.refuse(401, 10100, "LOGIN_FAILED");
                known = new Enrollment(account, newDevice, installId);
                state.enrollments.put(key, known);
            }
            if (known.account != account || known.newDevice != newDevice || !known.installId.equals(installId)) {
                throw StubReply.refuse(401, 10100, "LOGIN_FAILED");
            }
            synchronized (known) {
                return StubReply.ok(receipt(known));
            }
        }
    }

    /** Takes the attested key for the issued nonce; a new device's key then waits for approval. */
    private static StubReply finish(StubCall call, boolean newDevice) throws Exception {
        JsonObject body = call.json();
        Enrollment enrollment = enrollment(call, body, newDevice, "idempotency_key");
        synchronized (enrollment) {
            if (enrollment.key == null && enrollment.expiresAt >= System.currentTimeMillis()) {
                if (!StubState.base64Url(enrollment.nonce).equals(ViewerAuthEndpoints.text(body, "nonce"))) {
                    throw StubReply.refuse(401, 10100, "LOGIN_FAILED");
                }
                enrollment.key = RecoveryEndpoints.leafKey(body.getAsJsonArray("android_chain"));
                enrollment.digest = StubState.sha256(enrollment.key.getEncoded());
                enrollment.recordedAt = System.currentTimeMillis();
                if (newDevice) {
                    AccountState accounts = AccountState.of(call.state);
                    enrollment.device = accounts.register(enrollment.deviceId, enrollment.account, enrollment.key, null);
                    accounts.notice(enrollment.account, "SECURITY_DEVICE_APPROVAL");
                }
            }
            return StubReply.ok(receipt(enrollment));
        }
    }

    /**
     * Issues the message the enrolled key signs to activate. A new device waits (503) until the
     * account's active device grants it, and is refused once denied.
     */
    private static StubReply activationIssue(StubCall call, boolean newDevice) throws Exception {
        JsonObject body = call.json();
        Enrollment enrollment = enrollment(call, body, newDevice, "enrollment_idempotency_key");
        String key = b64url32(body, "activation_idempotency_key");
        synchronized (enrollment) {
            granted(enrollment);
            long now = System.currentTimeMillis();
            if (enrollment.activatedAt == 0 && (!key.equals(enrollment.activationKey) || enrollment.activationExpires < now)) {
                AccountState accounts = AccountState.of(call.state);
                enrollment.activationKey = key;
                enrollment.activationRequestId = "ACT-" + StubState.token();
                enrollment.challenge = random32();
                enrollment.activationExpires = now + PROOF_TTL_MS;
                enrollment.trust = accounts.trustVersions.getOrDefault(enrollment.account.userId, 1L);
                enrollment.message = proofMessage(newDevice ? "NEW_DEVICE_ENROLL" : "FIRST_ENROLL",
                        accounts.number(enrollment.account), enrollment.deviceId, enrollment.digest,
                        enrollment.activationRequestId, enrollment.activationExpires, enrollment.challenge);
            } else if (!key.equals(enrollment.activationKey)) {
                throw StubReply.refuse(401, 10100, "LOGIN_FAILED");
            }
            return StubReply.ok(activation(enrollment));
        }
    }

    /** Activates the key with its user-verified signature of the issued message. */
    private static StubReply activationFinish(StubCall call, boolean newDevice) throws Exception {
        JsonObject body = call.json();
        Enrollment enrollment = enrollment(call, body, newDevice, "enrollment_idempotency_key");
        synchronized (enrollment) {
            granted(enrollment);
            if (enrollment.message == null
                    || !enrollment.activationKey.equals(ViewerAuthEndpoints.text(body, "activation_idempotency_key"))) {
                throw StubReply.refuse(401, 10100, "LOGIN_FAILED");
            }
            if (enrollment.activatedAt == 0 && enrollment.activationExpires >= System.currentTimeMillis()) {
                if (!java.util.Arrays.equals(enrollment.message, Base64.getDecoder().decode(ViewerAuthEndpoints.text(body, "android_message")))
                        || !StubState.base64Url(enrollment.challenge).equals(ViewerAuthEndpoints.text(body, "challenge"))
                        || !verifies(enrollment.key, enrollment.message,
                                Base64.getDecoder().decode(ViewerAuthEndpoints.text(body, "android_signature")))) {
                    throw StubReply.refuse(401, 10100, "LOGIN_FAILED");
                }
                AccountState accounts = AccountState.of(call.state);
                enrollment.activatedAt = System.currentTimeMillis();
                accounts.trustVersions.merge(enrollment.account.userId, enrollment.trust + 1L, Math::max);
                if (!newDevice) {
                    enrollment.device = accounts.register(enrollment.deviceId, enrollment.account, enrollment.key, "GRANT");
                }
            }
            return StubReply.ok(activation(enrollment));
        }
    }

    /** The account named by email and its password, as the enrollment commands name it. */
    private static StubState.Account enrollee(StubCall call, JsonObject body) {
        StubState.Account account = call.state.accountByEmail(ViewerAuthEndpoints.text(body, "email"));
        if (account == null || !account.password.equals(ViewerAuthEndpoints.text(body, "password"))) {
            throw StubReply.refuse(401, 10100, "LOGIN_FAILED");
        }
        return account;
    }

    /** The enrollment the idempotency key names, when the account, install and kind are its own. */
    private static Enrollment enrollment(StubCall call, JsonObject body, boolean newDevice, String keyName) {
        StubState.Account account = enrollee(call, body);
        Enrollment enrollment = call.state.area(State.class, State::new).enrollments.get(b64url32(body, keyName));
        if (enrollment == null || enrollment.account != account || enrollment.newDevice != newDevice
                || !enrollment.installId.equals(b64url32(body, "install_id"))) {
            throw StubReply.refuse(401, 10100, "LOGIN_FAILED");
        }
        return enrollment;
    }

    /** An enrolled key; a new device's key only once the active device granted it. */
    private static void granted(Enrollment enrollment) {
        if (enrollment.key == null || enrollment.newDevice && "DENY".equals(enrollment.device.decision)) {
            throw StubReply.refuse(401, 10100, "LOGIN_FAILED");
        }
        if (enrollment.newDevice && !"GRANT".equals(enrollment.device.decision)) {
            throw StubReply.refuse(503, 10102, "AUTH_SERVICE_UNAVAILABLE");
        }
    }

    /** A device key of the account that another device of it may approve or sign in with. */
    private static AccountState.NativeDevice activeDevice(AccountState accounts, StubState.Account account) {
        for (AccountState.NativeDevice device : accounts.devices.values()) {
            if (device.account == account && "GRANT".equals(device.decision)) return device;
        }
        return null;
    }

    private static JsonObject receipt(Enrollment enrollment) {
        JsonObject data = strings("device_id", enrollment.deviceId, "request_id", enrollment.requestId, "candidate_version", "1");
        if (enrollment.key != null) {
            data.addProperty("status", "ENROLLED");
            data.addProperty("recorded_at", StubReply.time(enrollment.recordedAt));
        } else if (enrollment.expiresAt < System.currentTimeMillis()) {
            data.addProperty("status", "EXPIRED");
            data.addProperty("expires_at", StubReply.time(enrollment.expiresAt));
        } else {
            data.addProperty("status", "ISSUED");
            data.addProperty("nonce", StubState.base64Url(enrollment.nonce));
            data.addProperty("expires_at", StubReply.time(enrollment.expiresAt));
        }
        return data;
    }

    private static JsonObject activation(Enrollment enrollment) {
        JsonObject data = strings("request_id", enrollment.activationRequestId, "device_id", enrollment.deviceId,
                "candidate_version", "1", "expires_at", StubReply.time(enrollment.activationExpires));
        if (enrollment.activatedAt != 0) {
            data.addProperty("state", "ACTIVATED");
            data.addProperty("trust_version", Long.toString(enrollment.trust + 1L));
            data.addProperty("recorded_at", StubReply.time(enrollment.activatedAt));
        } else if (enrollment.activationExpires < System.currentTimeMillis()) {
            data.addProperty("state", "EXPIRED");
            data.addProperty("trust_version", Long.toString(enrollment.trust));
        } else {
            data.addProperty("state", "ISSUED");
            data.addProperty("trust_version", Long.toString(enrollment.trust));
            data.addProperty("challenge", StubState.base64Url(enrollment.challenge));
            data.addProperty("message", Base64.getEncoder().encodeToString(enrollment.message));
        }
        return data;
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
                    || !verifies(login.device.key, login.message, Base64.getUrlDecoder().decode(ViewerAuthEndpoints.text(proof, "signature")))) {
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
                    || !verifies(signer.key, issued.message, Base64.getUrlDecoder().decode(ViewerAuthEndpoints.text(body, "android_signature")))) {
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

    private static boolean verifies(PublicKey key, byte[] message, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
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
        return proofMessage(purpose, account, device.deviceId, device.digest, requestId, expiresAt, challenge);
    }

    /** The same message for a key by its device id and digest, before the key is a registered device. */
    private static byte[] proofMessage(String purpose, long account, String deviceId, byte[] digest, String requestId,
            long expiresAt, byte[] challenge) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.write("drabeDex:android-device-proof:v1\u0000".getBytes(StandardCharsets.US_ASCII));
        out.writeByte(1);
        field(out, "production");
        field(out, purpose);
        out.writeLong(account);
        field(out, deviceId);
        field(out, "ANDROID");
        field(out, "ANDROID_KEYSTORE_EC_P256");
        out.write(digest);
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
