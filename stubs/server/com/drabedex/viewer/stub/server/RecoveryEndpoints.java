/*
 * Part of the viewer backend stand-in (see ViewerStubServer): device recovery
 * (security.ViewerNativeRecoveryRuntime). A case opens with the emailed code and the account's
 * authenticator code; with the case-access code the new device then registers a key (the nonce
 * it attests to) and activates it by signing the RECOVERY_ENROLL proof message the case issues.
 * A case can be withdrawn with the emailed withdrawal code. The attestation chain and signature are
 * checked for form and consistency (the issued nonce and challenge, the key the chain names).
 */
package com.drabedex.viewer.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class RecoveryEndpoints {
    private RecoveryEndpoints() {}

    private static final long STEP_TTL_MS = 10L * 60L * 1000L;

    /** One recovery case of an account, with the device it registers. */
    static final class Case {
        final String caseId;
        final StubState.Account account;
        String status = "APPROVED";
        String nextAction = "ATTEST_CANDIDATE";
        String candidateKey;
        String deviceId;
        String nonce;
        long nonceExpires;
        PublicKey key;
        byte[] digest;
        String activationKey;
        String requestId;
        byte[] challenge;
        byte[] message;
        long activationExpires;
        long activatedAt;

        Case(String caseId, StubState.Account account) {
            this.caseId = caseId;
            this.account = account;
        }
    }

    static final class State {
        final Map<String, Case> cases = new ConcurrentHashMap<>();
        final Map<String, Case> byOpenKey = new ConcurrentHashMap<>();
        final Map<String, Boolean> mailKeys = new ConcurrentHashMap<>();
    }

    static void register(Routes routes) {
        String base = "/v1/auth/recovery/";
        routes.post(base + "email/issue", call -> {
            JsonObject body = call.json();
            String email = text(body, "email");
            String purpose = text(body, "purpose");
            State state = state(call);
            StubState.Account account = call.state.accountByEmail(email);
            if ("RECOVERY_CASE_ACCESS".equals(purpose)) {
                Case found = state.cases.get(text(body, "case_id"));
                if (found == null || found.account != account) throw refused();
            } else if (!"RECOVERY_OPEN".equals(purpose)) {
                throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
            }
            // An unknown address is answered the same way, and nothing is sent.
            if (account != null && state.mailKeys.putIfAbsent(text(body, "idempotency_key"), true) == null) {
                AccountState.of(call.state).mail(account.email, purpose);
            }
            return StubReply.ok(NativeAuthEndpoints.strings("status", "ACCEPTED"));
        });
        routes.post(base + "open", RecoveryEndpoints::open);
        routes.post(base + "open-receipt", call -> {
            JsonObject body = call.json();
            Case found = state(call).byOpenKey.get(text(body, "idempotency_key"));
            if (found == null || !found.account.email.equalsIgnoreCase(text(body, "email").trim())) throw refused();
            return StubReply.ok(receipt(found));
        });
        routes.post(base + "receipt", call -> StubReply.ok(receipt(access(call))));
        routes.post(base + "candidate/issue", call -> {
            Case found = access(call);
            JsonObject body = call.json();
            factor(call, found.account, body);
            NativeAuthEndpoints.b64url32(body, "install_id");
            String key = text(body, "idempotency_key");
            synchronized (found) {
                if (found.candidateKey == null || !found.candidateKey.equals(key) || found.nonceExpires < System.currentTimeMillis()) {
                    if (found.key != null || "WITHDRAWN".equals(found.status)) throw refused();
                    found.candidateKey = key;
                    found.deviceId = NativeAuthEndpoints.deviceId();
                    found.nonce = StubState.token();
                    found.nonceExpires = System.currentTimeMillis() + STEP_TTL_MS;
                }
                return StubReply.ok(candidate(found));
            }
        });
        routes.post(base + "candidate/receipt", call -> {
            Case found = access(call);
            if (found.candidateKey == null || !found.candidateKey.equals(text(call.json(), "idempotency_key"))) throw refused();
            return StubReply.ok(candidate(found));
        });
        routes.post(base + "candidate/finish", RecoveryEndpoints::finishCandidate);
        routes.post(base + "activation/issue", call -> StubReply.ok(activation(call, access(call), true)));
        routes.post(base + "activation/receipt", call -> StubReply.ok(activation(call, access(call), false)));
        routes.post(base + "activation/finish", RecoveryEndpoints::finishActivation);
        routes.post(base + "withdrawal/issue", call -> {
            Case found = access(call);
            AccountState.of(call.state).mail(found.account.email, "RECOVERY_WITHDRAW");
            return StubReply.ok(NativeAuthEndpoints.strings("status", "DELIVERY_CONFIRMED"));
        });
        routes.post(base + "withdraw", call -> {
            JsonObject body = call.json();
            Case found = state(call).cases.get(text(body, "case_id"));
            if (found == null || !AccountState.of(call.state).proves(found.account.email, "RECOVERY_WITHDRAW", text(body, "proof"))) {
                throw refused();
            }
            synchronized (found) {
                if (found.activatedAt == 0) {
                    found.status = "WITHDRAWN";
                    found.nextAction = "CLOSED";
                }
                return StubReply.ok(receipt(found));
            }
        });
    }

    private static State state(StubCall call) {
        return call.state.area(State.class, State::new);
    }

    private static String text(JsonObject body, String key) {
        return ViewerAuthEndpoints.text(body, key);
    }

    private static StubReply.Refusal refused() {
        return StubReply.refuse(401, 10100, "LOGIN_FAILED");
    }

    private static StubReply open(StubCall call) {
        JsonObject body = call.json();
        State state = state(call);
        String key = text(body, "idempotency_key");
        Case known = state.byOpenKey.get(key);
        if (known != null) return StubReply.ok(receipt(known));
        StubState.Account account = call.state.accountByEmail(text(body, "email"));
        if (account == null || !AccountState.of(call.state).proves(account.email, "RECOVERY_OPEN", text(body, "email_proof"))) {
            throw refused();
        }
        factor(call, account, body);
        if (Base64.getDecoder().decode(text(body, "material")).length == 0) throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
        synchronized (state) {
            Case opened = new Case(Integer.toString(state.cases.size() + 1), account);
            state.cases.put(opened.caseId, opened);
            state.byOpenKey.put(key, opened);
            AccountState.of(call.state).notice(account, "SECURITY_RECOVERY_OPENED");
            return StubReply.ok(receipt(opened));
        }
    }

    /** The account's second factor: its authenticator code (no recovery codes are issued here). */
    private static void factor(StubCall call, StubState.Account account, JsonObject body) {
        if (!"TOTP".equals(text(body, "factor_type"))
                || !AccountState.of(call.state).totpMatches(account, text(body, "factor_code"))) {
            throw refused();
        }
    }

    /** The case named by case_id, when email and the emailed case-access code belong to it. */
    private static Case access(StubCall call) {
        JsonObject body = call.json();
        Case found = state(call).cases.get(text(body, "case_id"));
        if (found == null || !found.account.email.equalsIgnoreCase(text(body, "email").trim())
                || !AccountState.of(call.state).proves(found.account.email, "RECOVERY_CASE_ACCESS", text(body, "email_proof"))) {
            throw refused();
        }
        return found;
    }

    private static JsonObject receipt(Case found) {
        return NativeAuthEndpoints.strings("case_id", found.caseId, "status", found.status, "next_action", found.nextAction);
    }

    private static JsonObject candidate(Case found) {
        JsonObject data = NativeAuthEndpoints.strings("case_id", found.caseId, "device_id", found.deviceId,
                "expires_at", StubReply.time(found.nonceExpires));
        if (found.key != null) {
            data.addProperty("state", "ATTESTED");
            data.addProperty("credential_digest", ViewerAuthEndpoints.hex(found.digest));
        } else if (found.nonceExpires < System.currentTimeMillis()) {
            data.addProperty("state", "EXPIRED");
        } else {
            data.addProperty("state", "ISSUED");
            data.addProperty("nonce", found.nonce);
        }
        return data;
    }

    private static StubReply finishCandidate(StubCall call) throws Exception {
        Case found = access(call);
        JsonObject body = call.json();
        synchronized (found) {
            if (found.key == null) {
                if (found.nonce == null || found.nonceExpires < System.currentTimeMillis()
                        || !found.nonce.equals(text(body, "nonce")) || !found.deviceId.equals(text(body, "device_id"))
                        || !found.candidateKey.equals(text(body, "idempotency_key"))) {
                    throw refused();
                }
                found.key = leafKey(body.getAsJsonArray("android_chain"));
                found.digest = StubState.sha256(found.key.getEncoded());
                found.status = "ENROLLED";
                found.nextAction = "RECOVERY_ENROLL_PROOF";
            }
            return StubReply.ok(candidate(found));
        }
    }

    /** The public key of the chain's leaf certificate (2..8 standard-base64 DER certificates). */
    static PublicKey leafKey(JsonArray chain) throws Exception {
        if (chain == null || chain.size() < 2 || chain.size() > 8) throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
        X509Certificate leaf = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode(chain.get(0).getAsString())));
        return leaf.getPublicKey();
    }

    private static JsonObject activation(StubCall call, Case found, boolean issue) throws Exception {
        String key = text(call.json(), "activation_idempotency_key");
        synchronized (found) {
            if (found.key == null) throw refused();
            long now = System.currentTimeMillis();
            if (issue && found.activatedAt == 0 && (found.activationKey == null || !found.activationKey.equals(key)
                    || found.activationExpires < now)) {
                found.activationKey = key;
                found.requestId = "RRQ-" + StubState.token();
                found.challenge = new byte[32];
                new java.security.SecureRandom().nextBytes(found.challenge);
                found.activationExpires = now + STEP_TTL_MS;
                found.message = message(call, found);
            } else if (found.activationKey == null || !found.activationKey.equals(key)) {
                throw refused();
            }
            JsonObject data = NativeAuthEndpoints.strings("case_id", found.caseId, "request_id", found.requestId,
                    "device_id", found.deviceId, "expires_at", StubReply.time(found.activationExpires));
            if (found.activatedAt != 0) {
                data.addProperty("state", "ACTIVATED");
                data.addProperty("next_action", "FRESH_LOGIN_PROOF");
                data.addProperty("recorded_at", StubReply.time(found.activatedAt));
            } else if (found.activationExpires < now) {
                data.addProperty("state", "EXPIRED");
                data.addProperty("next_action", "EXPLICIT_NEW_ACTIVATION");
            } else {
                data.addProperty("state", "ISSUED");
                data.addProperty("next_action", "SIGN_RECOVERY_PROOF");
                data.addProperty("challenge", StubState.base64Url(found.challenge));
                data.addProperty("message", Base64.getEncoder().encodeToString(found.message));
            }
            return data;
        }
    }

    /** The RECOVERY_ENROLL device-proof message (security.DeviceProofMessage's canonical bytes). */
    private static byte[] message(StubCall call, Case found) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.write("drabeDex:android-device-proof:v1\u0000".getBytes(StandardCharsets.US_ASCII));
        out.writeByte(1);
        for (String field : new String[] {"production", "RECOVERY_ENROLL"}) field(out, field);
        out.writeLong(AccountState.of(call.state).number(found.account));
        field(out, found.deviceId);
        field(out, "ANDROID");
        field(out, "ANDROID_KEYSTORE_EC_P256");
        out.write(found.digest);
        field(out, found.requestId);
        field(out, "");
        field(out, AccountState.trustedSource());
        out.writeLong(1L);
        for (int i = 0; i < 3; i++) field(out, "");
        out.writeLong(found.activationExpires / 1000L);
        out.write(found.challenge);
        return buffer.toByteArray();
    }

    private static void field(DataOutputStream out, String value) throws Exception {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    private static StubReply finishActivation(StubCall call) throws Exception {
        Case found = access(call);
        JsonObject body = call.json();
        synchronized (found) {
            if (found.activatedAt == 0) {
                byte[] message = Base64.getDecoder().decode(text(body, "android_message"));
                if (found.message == null || found.activationExpires < System.currentTimeMillis()
                        || !found.activationKey.equals(text(body, "activation_idempotency_key"))
                        || !java.util.Arrays.equals(found.message, message)
                        || !StubState.base64Url(found.challenge).equals(text(body, "challenge"))) {
                    throw refused();
                }
                Signature verifier = Signature.getInstance("SHA256withECDSA");
                verifier.initVerify(found.key);
                verifier.update(message);
                if (!verifier.verify(Base64.getDecoder().decode(text(body, "android_signature")))) throw refused();
                found.activatedAt = System.currentTimeMillis();
                found.nextAction = "FRESH_LOGIN_PROOF";
                AccountState.of(call.state).register(found.deviceId, found.account, found.key, "GRANT");
            }
        }
        return StubReply.ok(activation(call, found, false));
    }
}
