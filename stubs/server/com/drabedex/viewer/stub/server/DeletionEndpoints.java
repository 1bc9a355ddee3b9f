/*
 * Part of the viewer backend stand-in (see ViewerStubServer): account deletion
 * (accountdeletion.AccountDeletionClient). The owner proves it is them (password and
 * authenticator code, or password and an emailed code on a signed-out device) and gets a
 * deletion-only grant; with it one request per account is taken under the app's request key.
 * A request waits while the account still holds coins (RECOVERABLE_BALANCE) or owes some
 * (COIN_DEBT); {@link Deletions#complete} is the back office finishing a request. Every reply
 * carries a 32-hex request ID and, when authorized, the authority's expiry headers.
 */
package com.drabedex.viewer.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DeletionEndpoints {
    private DeletionEndpoints() {}

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long ATTEMPT_TTL_MS = 5L * 60L * 1000L, GRANT_TTL_MS = 10L * 60L * 1000L,
            STATUS_TTL_MS = 30L * 24L * 60L * 60L * 1000L;
    private static final String MAIL_PURPOSE = "ACCOUNT_DELETION";

    /** Proof attempts, grants, requests and status tokens. */
    public static final class Deletions {
        final Map<String, Attempt> attempts = new ConcurrentHashMap<>();
        final Map<String, Grant> grants = new ConcurrentHashMap<>();
        final Map<String, Request> byUser = new ConcurrentHashMap<>();
        final Map<String, Request> byStatusToken = new ConcurrentHashMap<>();
        final Map<String, MailAttempt> mail = new ConcurrentHashMap<>();
        final Map<String, CareKeyProofs.Attempt> keyAttempts = new ConcurrentHashMap<>();

        /** The account's request, as the app would read it (null when there is none). */
        public JsonObject request(String userId) {
            Request request = byUser.get(userId);
            return request == null ? null : request.status();
        }

        /** The back office finishes the request: the account is closed and its sessions end. */
        public void complete(StubState state, String userId) {
            Request request = byUser.get(userId);
            synchronized (request) {
                request.status = "COMPLETED";
                request.completedAt = System.currentTimeMillis();
                request.revision++;
                request.blocks = new JsonArray();
            }
            StubState.Account account = state.account(userId);
            for (StubState.Session session : state.sessions(account)) state.revoke(session);
            account.status = "DELETED";
        }
    }

    static final class Attempt {
        final String email, client, challenge, recoverySecret;
        final long expiresAt = System.currentTimeMillis() + ATTEMPT_TTL_MS;
        Grant granted;

        Attempt(String email, String client, String challenge, String recoverySecret) {
            this.email = email;
            this.client = client;
            this.challenge = challenge;
            this.recoverySecret = recoverySecret;
        }
    }

    static final class Grant {
        final String token;
        final StubState.Account account;
        final long expiresAt = System.currentTimeMillis() + GRANT_TTL_MS;

        Grant(String token, StubState.Account account) {
            this.token = token;
            this.account = account;
        }

        JsonObject json() {
            JsonObject grant = new JsonObject();
            grant.addProperty("authority_type", "DELETE_REQUEST_ONLY");
            grant.addProperty("deletion_token", token);
            grant.addProperty("expires_at", StubReply.time(expiresAt));
            grant.addProperty("user_id", account.userId);
            return grant;
        }
    }

    static final class Request {
        final String id = HexFormat.of().formatHex(bytes(16)), key, userId, statusToken = "ads_" + StubState.token();
        final long requestedAt = System.currentTimeMillis();
        final long statusExpiresAt = requestedAt + STATUS_TTL_MS;
        String status;
        JsonArray blocks;
        long revision = 1, completedAt;

        Request(String key, String userId, JsonArray blocks) {
            this.key = key;
            this.userId = userId;
            this.blocks = blocks;
            status = blocks.size() == 0 ? "REQUESTED" : "WAITING";
        }

        synchronized JsonObject status() {
            JsonObject value = new JsonObject();
            value.addProperty("request_id", id);
            value.addProperty("status", status);
            value.addProperty("requested_at", StubReply.time(requestedAt));
            value.add("completed_at", completedAt == 0 ? JsonNull.INSTANCE : new JsonPrimitive(StubReply.time(completedAt)));
            value.addProperty("revision", Long.toString(revision));
            value.add("blocks", blocks.deepCopy());
            value.addProperty("policy_version", "deletion-2025-01");
            value.addProperty("as_of", StubReply.time(System.currentTimeMillis()));
            value.addProperty("subscription_management_required", true);
            return value;
        }
    }

    static final class MailAttempt {
        final String id = "EDA-" + StubState.token(), key, client;
        final long expiresAt = System.currentTimeMillis() + AccountState.CODE_TTL_MS;
        String state = "EMAIL_ACCEPTED";
        Grant grant;

        MailAttempt(String key, String client) {
            this.key = key;
            this.client = client;
        }
    }

    public static Deletions deletions(StubState state) {
        return state.area(Deletions.class, Deletions::new);
    }

    static void register(Routes routes) {
        routes.post("/v1/auth/account-deletion/android/challenge", call -> reply(call, null, () -> challenge(call)));
        routes.post("/v1/auth/account-deletion/android/complete", call -> reply(call, null, () -> complete(call)));
        routes.post("/v1/auth/account-deletion/android/recover", call -> reply(call, null, () -> recover(call)));
        routes.post("/v1/auth/account-deletion/email/android/issue", call -> reply(call, null, () -> mail(call, "ISSUE")));
        routes.post("/v1/auth/account-deletion/email/android/complete", call -> reply(call, null, () -> mail(call, "COMPLETE")));
        routes.post("/v1/auth/account-deletion/email/android/status", call -> reply(call, null, () -> mail(call, "STATUS")));
        routes.post("/v1/account/deletion/current", call -> {
            Authority authority = authority(call, true);
            Request request = deletions(call.state).byUser.get(authority.account.userId);
            return reply(call, authority, () -> request == null ? JsonNull.INSTANCE : request.status());
        });
        routes.post("/v1/account/deletion/request", call -> {
            Authority authority = authority(call, false);
            return reply(call, authority, () -> submit(call, authority.account));
        });
        routes.post("/v1/account/deletion/receipt", call -> {
            Authority authority = authority(call, true);
            return reply(call, authority, () -> {
                String key = SupportEndpoints.string(call.json(), "request_key");
                Request request = deletions(call.state).byUser.get(authority.account.userId);
                boolean found = request != null && request.key.equals(key);
                JsonObject data = new JsonObject();
                data.addProperty("found", found);
                data.addProperty("request_key", key);
                data.add("request_id", found ? new JsonPrimitive(request.id) : JsonNull.INSTANCE);
                data.add("accepted_at", found ? new JsonPrimitive(StubReply.time(request.requestedAt)) : JsonNull.INSTANCE);
                data.add("status_token", found ? new JsonPrimitive(request.statusToken) : JsonNull.INSTANCE);
                data.add("status_expires_at", found ? new JsonPrimitive(StubReply.time(request.statusExpiresAt)) : JsonNull.INSTANCE);
                return data;
            });
        });
        routes.post("/v1/account/deletion/status", call -> {
            String header = call.header("Authorization");
            Request request = header != null && header.startsWith("DeletionStatus ")
                    ? deletions(call.state).byStatusToken.get(header.substring(15)) : null;
            if (request == null || request.statusExpiresAt <= System.currentTimeMillis()) throw refusal(401, 10101, "ACCESS_TOKEN_INVALID_OR_EXPIRED");
            return reply(call, new Authority(null, request.statusExpiresAt), request::status);
        });
    }

    /** Who may read or request: the signed-in session (reads only) or a deletion grant. */
    static final class Authority {
        final StubState.Account account;
        final long expiresAt;

        Authority(StubState.Account account, long expiresAt) {
            this.account = account;
            this.expiresAt = expiresAt;
        }
    }

    private static Authority authority(StubCall call, boolean sessionAllowed) {
        String header = call.header("Authorization");
        if (header != null && header.startsWith("AccountDeletion ")) {
            Grant grant = deletions(call.state).grants.get(header.substring(16));
            if (grant == null || grant.expiresAt <= System.currentTimeMillis()) throw refusal(401, 10101, "ACCESS_TOKEN_INVALID_OR_EXPIRED");
            return new Authority(grant.account, grant.expiresAt);
        }
        StubState.Session session = header != null && header.startsWith("Bearer ") ? call.state.sessionForAccess(header.substring(7)) : null;
        if (session == null) throw refusal(401, 10101, "ACCESS_TOKEN_INVALID_OR_EXPIRED");
        if (!sessionAllowed) throw refusal(403, 10202, "DELETION_GRANT_REQUIRED");
        return new Authority(session.account, session.accessExpiresAt);
    }

    private interface Data {
        JsonElement get() throws Exception;
    }

    /** The reply under a fresh 32-hex request ID, with the authority headers when authorized. */
    private static StubReply reply(StubCall call, Authority authority, Data data) throws Exception {
        String requestId = HexFormat.of().formatHex(bytes(16));
        try {
            StubReply reply = StubReply.ok(data.get()).requestId(requestId);
            if (authority != null) {
                reply.header("X-VD-Authority-Expires-At", StubReply.time(authority.expiresAt))
                        .header("X-VD-Authority-As-Of", StubReply.time(System.currentTimeMillis()));
            }
            return reply;
        } catch (StubReply.Refusal refusal) {
            refusal.reply.requestId(requestId);
            throw refusal;
        }
    }

    private static StubReply.Refusal refusal(int status, int code, String key) {
        return new StubReply.Refusal(StubReply.error(status, code, key).requestId(HexFormat.of().formatHex(bytes(16))));
    }

    /** The account the body's email and password name; a mismatch, or another signed-in account, is refused. */
    private static StubState.Account account(StubCall call, JsonObject in) {
        StubState.Account account = call.state.accountByEmail(SupportEndpoints.string(in, "email"));
        if (account == null || !account.password.equals(SupportEndpoints.string(in, "password"))
                || !"ACTIVE".equals(account.status)) {
            throw StubReply.refuse(401, 10101, "ACCESS_TOKEN_INVALID_OR_EXPIRED");
        }
        String bearer = call.bearer();
        if (bearer != null) {
            StubState.Session session = call.state.sessionForAccess(bearer);
            if (session == null || session.account != account) throw StubReply.refuse(403, 10202, "DELETION_OWNER_MISMATCH");
        }
        return account;
    }

    private static JsonObject challenge(StubCall call) throws Exception {
        JsonObject in = call.json();
        StubState.Account account = account(call, in);
        if ("KEY".equals(SupportEndpoints.string(in, "proof_kind"))) {
            CareKeyProofs.Attempt attempt = CareKeyProofs.issue(call.state, account, SupportEndpoints.string(in, "device_id"),
                    SupportEndpoints.string(in, "client_instance_id"), "DELETE_REQUEST_KEY", "ADR-");
            deletions(call.state).keyAttempts.put(attempt.id, attempt);
            return attempt.json();
        }
        if (!"FACTOR".equals(SupportEndpoints.string(in, "proof_kind"))
                || !SupportEndpoints.string(in, "client_instance_id").matches("CI_[A-Za-z0-9_-]{43}")
                || !AccountState.of(call.state).hasAuthenticator(account)) {
            throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
        }
        String id = "ADR-" + StubState.token();
        Attempt attempt = new Attempt(account.email, SupportEndpoints.string(in, "client_instance_id"), StubState.token(),
                SupportEndpoints.string(in, "recovery_secret"));
        deletions(call.state).attempts.put(id, attempt);
        JsonObject data = new JsonObject();
        data.addProperty("attempt_id", id);
        data.addProperty("challenge", attempt.challenge);
        data.addProperty("expires_at", StubReply.time(attempt.expiresAt));
        return data;
    }

    private static JsonObject complete(StubCall call) {
        JsonObject in = call.json();
        StubState.Account account = account(call, in);
        Deletions deletions = deletions(call.state);
        if ("KEY".equals(SupportEndpoints.string(in, "proof_kind"))) {
            CareKeyProofs.Attempt key = deletions.keyAttempts.remove(SupportEndpoints.string(in, "attempt_id"));
            if (key == null || key.account != account || !key.device.deviceId.equals(SupportEndpoints.string(in, "device_id"))
                    || !key.client.equals(SupportEndpoints.string(in, "client_instance_id"))
                    || !key.challenge.equals(SupportEndpoints.string(in, "challenge"))
                    || !key.signedBy(SupportEndpoints.string(in, "signature"))) {
                throw StubReply.refuse(401, 10101, "ACCESS_TOKEN_INVALID_OR_EXPIRED");
            }
            return grant(deletions, account, "ad_").json();
        }
        Attempt attempt = deletions.attempts.get(SupportEndpoints.string(in, "attempt_id"));
        if (attempt == null || attempt.granted != null || attempt.expiresAt <= System.currentTimeMillis()
                || !attempt.email.equals(account.email)
                || !attempt.client.equals(SupportEndpoints.string(in, "client_instance_id"))
                || !attempt.challenge.equals(SupportEndpoints.string(in, "challenge"))
                || !"TOTP".equals(SupportEndpoints.string(in, "factor_type"))
                || !AccountState.of(call.state).totpMatches(account, SupportEndpoints.string(in, "factor"))) {
            throw StubReply.refuse(401, 10101, "ACCESS_TOKEN_INVALID_OR_EXPIRED");
        }
        attempt.granted = grant(deletions, account, "ad_");
        return attempt.granted.json();
    }

    /** The grant of an attempt that completed, for the same client and recovery secret. */
    private static JsonObject recover(StubCall call) {
        JsonObject in = call.json();
        StubState.Account account = account(call, in);
        Attempt attempt = deletions(call.state).attempts.get(SupportEndpoints.string(in, "attempt_id"));
        String secret = SupportEndpoints.string(in, "recovery_secret");
        if (attempt == null || attempt.granted == null || attempt.granted.account != account || secret.isEmpty()
                || !secret.equals(attempt.recoverySecret) || !attempt.client.equals(SupportEndpoints.string(in, "client_instance_id"))
                || attempt.granted.expiresAt <= System.currentTimeMillis()) {
            throw StubReply.refuse(401, 10101, "ACCESS_TOKEN_INVALID_OR_EXPIRED");
        }
        return attempt.granted.json();
    }

    private static Grant grant(Deletions deletions, StubState.Account account, String prefix) {
        Grant grant = new Grant(prefix + StubState.token(), account);
        deletions.grants.put(grant.token, grant);
        return grant;
    }

    /** The signed-out device's emailed proof: ISSUE mails a code, COMPLETE redeems it, STATUS reads the attempt. */
    private static JsonObject mail(StubCall call, String action) {
        JsonObject in = call.json();
        StubState.Account account = account(call, in);
        Deletions deletions = deletions(call.state);
        String key = SupportEndpoints.string(in, "request_key"), client = SupportEndpoints.string(in, "client_instance_id");
        MailAttempt attempt = deletions.mail.get(key);
        if (attempt != null && !attempt.client.equals(client)) throw StubReply.refuse(409, 10003, "IDEMPOTENCY_PAYLOAD_CONFLICT");
        if ("ISSUE".equals(action) && attempt == null) {
            attempt = new MailAttempt(key, client);
            deletions.mail.put(key, attempt);
            AccountState.of(call.state).mail(account.email, MAIL_PURPOSE);
        } else if (attempt != null && "COMPLETE".equals(action) && "EMAIL_ACCEPTED".equals(attempt.state)) {
            if (attempt.expiresAt <= System.currentTimeMillis()) attempt.state = "EXPIRED";
            else if (AccountState.of(call.state).redeem(account.email, MAIL_PURPOSE, SupportEndpoints.string(in, "email_token"))) {
                attempt.state = "READY";
                attempt.grant = grant(deletions, account, "ade_");
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("attempt_id", attempt == null ? "" : attempt.id);
        data.addProperty("state", attempt == null ? "NOT_FOUND" : attempt.state);
        data.add("expires_at", attempt == null ? JsonNull.INSTANCE : new JsonPrimitive(StubReply.time(attempt.expiresAt)));
        data.add("grant", attempt != null && attempt.grant != null ? attempt.grant.json() : JsonNull.INSTANCE);
        data.addProperty("as_of", StubReply.time(System.currentTimeMillis()));
        return data;
    }

    /** One request per account: the same key again returns it, another key is refused. */
    private static JsonObject submit(StubCall call, StubState.Account account) {
        JsonObject in = call.json();
        String key = SupportEndpoints.string(in, "request_key");
        if (in.size() != 2 || !key.matches("ADR-[A-Za-z0-9_-]{43}") || !in.get("confirm").getAsBoolean()) {
            throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
        }
        Deletions deletions = deletions(call.state);
        Request request;
        synchronized (deletions) {
            request = deletions.byUser.get(account.userId);
            if (request != null && !request.key.equals(key)) throw StubReply.refuse(409, 10003, "IDEMPOTENCY_PAYLOAD_CONFLICT");
            if (request == null) {
                JsonArray blocks = new JsonArray();
                long coins = MoneyState.of(call.state).coins(account.userId);
                if (coins != 0) {
                    JsonObject block = new JsonObject();
                    block.addProperty("code", coins > 0 ? "RECOVERABLE_BALANCE" : "COIN_DEBT");
                    block.add("until", JsonNull.INSTANCE);
                    blocks.add(block);
                }
                request = new Request(key, account.userId, blocks);
                deletions.byUser.put(account.userId, request);
                deletions.byStatusToken.put(request.statusToken, request);
            }
        }
        JsonObject data = new JsonObject();
        data.add("status", request.status());
        data.addProperty("status_token", request.statusToken);
        data.addProperty("status_expires_at", StubReply.time(request.statusExpiresAt));
        return data;
    }

    private static byte[] bytes(int size) {
        byte[] out = new byte[size];
        RANDOM.nextBytes(out);
        return out;
    }
}
