/*
 * Part of the viewer backend stand-in (see ViewerStubServer): the viewer's policy documents and
 * public account registration (publicregistration.RegistrationController): a challenge mails a
 * six-digit code to the address (readable through AccountState, as a mailbox would be), and the
 * completion creates the account when the code, the accepted versions and the password hold.
 * Requests are idempotent by their request_key.
 */
package com.drabedex.viewer.stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RegistrationEndpoints {
    private RegistrationEndpoints() {}

    static final String POLICY_VERSION = "2025-01";
    static final String AGE_POLICY_VERSION = "2025-01";
    static final int MINIMUM_PASSWORD_BYTES = 8;
    private static final long CHALLENGE_TTL_MS = 30L * 60L * 1000L;
    private static final List<String> LOCALES = List.of("en-US", "zh-CN", "es", "pt-BR");
    private static final String TERMS = "You may watch the dramas in this app for your own "
            + "personal use. Coins and VIP are bought through the store and follow its refund rules. "
            + "Do not share your account.";
    private static final String PRIVACY = "We keep your email, display name, what you "
            + "watch and your purchases to run the service. You can read your consent choices and "
            + "delete the account in Settings.";

    static final class Challenge {
        final String id = StubState.id("rc");
        final String email;
        final String locale;
        final String requestKey;
        final long expiresAt = System.currentTimeMillis() + CHALLENGE_TTL_MS;
        int failures;
        volatile JsonObject receipt;

        Challenge(String email, String locale, String requestKey) {
            this.email = email;
            this.locale = locale;
            this.requestKey = requestKey;
        }
    }

    static final class State {
        final Map<String, Challenge> byId = new ConcurrentHashMap<>();
        final Map<String, Challenge> byIssueKey = new ConcurrentHashMap<>();
        final Map<String, Challenge> byCompleteKey = new ConcurrentHashMap<>();
    }

    static void register(Routes routes) {
        routes.post("/v1/viewer/policy-documents/query", call -> {
            call.json();
            return StubReply.ok(policy("en-US"));
        });
        String base = "/v1/auth/public-registration/viewer/";
        routes.post(base + "policy", call -> StubReply.ok(policy(locale(ViewerAuthEndpoints.text(call.json(), "ui_locale")))));
        routes.post(base + "challenge", RegistrationEndpoints::challenge);
        routes.post(base + "challenge-receipt", call -> found("challenge",
                view(state(call).byIssueKey.get(ViewerAuthEndpoints.text(call.json(), "request_key")))));
        routes.post(base + "complete", RegistrationEndpoints::complete);
        routes.post(base + "receipt", call -> {
            JsonObject body = call.json();
            Challenge challenge = state(call).byCompleteKey.get(ViewerAuthEndpoints.text(body, "request_key"));
            return found("receipt", challenge == null
                    || !challenge.id.equals(ViewerAuthEndpoints.text(body, "challenge_id")) ? null : challenge.receipt);
        });
    }

    private static State state(StubCall call) {
        return call.state.area(State.class, State::new);
    }

    private static String locale(String value) {
        if (!LOCALES.contains(value)) throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
        return value;
    }

    /** The viewer policy in a locale: both documents with their digests and the policy digest. */
    static JsonObject policy(String locale) {
        JsonObject terms = document(TERMS);
        JsonObject privacy = document(PRIVACY);
        JsonObject data = new JsonObject();
        data.addProperty("policy_version", POLICY_VERSION);
        data.addProperty("policy_sha256", ViewerAuthEndpoints.hex(StubState.sha256(POLICY_VERSION + "\n"
                + terms.get("sha256").getAsString() + "\n" + privacy.get("sha256").getAsString() + "\n" + locale)));
        data.addProperty("product_code", "VIEWER");
        data.addProperty("ui_locale", locale);
        data.addProperty("proof_ttl_seconds", 300);
        data.addProperty("minimum_password_bytes", MINIMUM_PASSWORD_BYTES);
        data.add("terms", terms);
        data.add("privacy", privacy);
        data.addProperty("age_policy_version", AGE_POLICY_VERSION);
        return data;
    }

    private static JsonObject document(String content) {
        JsonObject document = new JsonObject();
        document.addProperty("version", POLICY_VERSION);
        document.addProperty("content_utf8", content);
        document.addProperty("sha256", ViewerAuthEndpoints.hex(StubState.sha256(content)));
        return document;
    }

    private static StubReply challenge(StubCall call) {
        JsonObject body = call.json();
        String email = ViewerAuthEndpoints.text(body, "email").trim();
        String locale = locale(ViewerAuthEndpoints.text(body, "ui_locale"));
        String key = ViewerAuthEndpoints.text(body, "request_key");
        ViewerAuthEndpoints.text(body, "installation_id");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || !key.matches("[0-9a-f]{64}")
                || !policy(locale).get("policy_sha256").getAsString().equals(ViewerAuthEndpoints.text(body, "policy_sha256"))) {
            throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
        }
        State state = state(call);
        Challenge challenge = state.byIssueKey.get(key);
        if (challenge == null) {
            challenge = new Challenge(email, locale, key);
            state.byIssueKey.put(key, challenge);
            state.byId.put(challenge.id, challenge);
            AccountState.of(call.state).mail(email, "REGISTRATION");
        }
        return found("challenge", view(challenge));
    }

    private static StubReply complete(StubCall call) {
        JsonObject body = call.json();
        State state = state(call);
        String key = ViewerAuthEndpoints.text(body, "request_key");
        Challenge challenge = state.byId.get(ViewerAuthEndpoints.text(body, "challenge_id"));
        if (challenge == null || !key.matches("[0-9a-f]{64}")) throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
        synchronized (challenge) {
            if (challenge.receipt != null) {
                if (state.byCompleteKey.get(key) == challenge) return found("receipt", challenge.receipt);
                throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
            }
            String password = ViewerAuthEndpoints.text(body, "password");
            String name = ViewerAuthEndpoints.text(body, "display_name").trim();
            int passwordBytes = password.getBytes(StandardCharsets.UTF_8).length;
            if (challenge.expiresAt < System.currentTimeMillis()
                    || !POLICY_VERSION.equals(ViewerAuthEndpoints.text(body, "terms_version"))
                    || !POLICY_VERSION.equals(ViewerAuthEndpoints.text(body, "privacy_version"))
                    || !AGE_POLICY_VERSION.equals(ViewerAuthEndpoints.text(body, "age_policy_version"))
                    || !"OVER_18".equals(ViewerAuthEndpoints.text(body, "age_result"))
                    || passwordBytes < MINIMUM_PASSWORD_BYTES || passwordBytes > 72 || name.codePointCount(0, name.length()) > 120) {
                throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
            }
            if (challenge.failures >= 5) throw StubReply.refuse(429, 10107, "REGISTRATION_CHALLENGE_EXHAUSTED");
            if (!AccountState.of(call.state).redeem(challenge.email, "REGISTRATION", ViewerAuthEndpoints.text(body, "email_code"))) {
                challenge.failures++;
                if (challenge.failures >= 5) throw StubReply.refuse(429, 10107, "REGISTRATION_CHALLENGE_EXHAUSTED");
                throw StubReply.refuse(401, 10108, "REGISTRATION_CODE_INVALID");
            }
            StubState.Account account = call.state.createAccount(challenge.email, password, name.isEmpty() ? null : name);
            if (account != null) {
                // The registration answered the age question (age_result OVER_18).
                GuestEndpoints.recordAdult(call.state, account.userId);
                AccountState.of(call.state).notice(account, "ACCOUNT_WELCOME");
            }
            JsonObject receipt = new JsonObject();
            receipt.addProperty("receipt_id", StubState.id("rr"));
            receipt.addProperty("challenge_id", challenge.id);
            receipt.addProperty("outcome", account != null ? "ACCOUNT_CREATED" : "CONTINUE_SIGN_IN");
            receipt.add("user_id", account != null ? new JsonPrimitive(account.userId) : JsonNull.INSTANCE);
            receipt.addProperty("recorded_at", StubReply.time(System.currentTimeMillis()));
            receipt.addProperty("next_step", account != null ? "SIGN_IN" : "EXISTING_SIGN_IN");
            challenge.receipt = receipt;
            state.byCompleteKey.put(key, challenge);
            return found("receipt", receipt);
        }
    }

    private static JsonObject view(Challenge challenge) {
        if (challenge == null) return null;
        JsonObject view = new JsonObject();
        view.addProperty("challenge_id", challenge.id);
        view.addProperty("policy_sha256", policy(challenge.locale).get("policy_sha256").getAsString());
        view.addProperty("ui_locale", challenge.locale);
        view.addProperty("expires_at", StubReply.time(challenge.expiresAt));
        view.addProperty("state", challenge.receipt != null ? "COMPLETED"
                : challenge.expiresAt < System.currentTimeMillis() ? "EXPIRED" : "EMAIL_ACCEPTED");
        return view;
    }

    private static StubReply found(String name, JsonElement value) {
        JsonObject data = new JsonObject();
        data.addProperty("found", value != null);
        data.add(name, value == null ? JsonNull.INSTANCE : value);
        return StubReply.ok(data);
    }
}
