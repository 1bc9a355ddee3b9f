/* Part of the viewer backend stand-in (see ViewerStubServer): the in-memory state. */
package com.drabedex.viewer.stub.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Accounts, their sessions and tokens (with expiry and revocation), the guests, and one state
 * object per area ({@link #area}). Everything is computed from the requests; nothing survives the
 * JVM. Methods that change more than one map hold this object's lock.
 */
public final class StubState {
    public static final long ACCESS_TTL_MS = 60L * 60L * 1000L;
    public static final long REFRESH_TTL_MS = 30L * 24L * 60L * 60L * 1000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    public final StubCatalog catalog;
    public final GuestState guests = new GuestState();
    private final Map<String, Account> accountsById = new ConcurrentHashMap<>();
    private final Map<String, Account> accountsByEmail = new ConcurrentHashMap<>();
    private final Map<String, Session> sessionsById = new ConcurrentHashMap<>();
    private final Map<String, Session> sessionsByAccess = new ConcurrentHashMap<>();
    private final Map<String, Session> sessionsByRefresh = new ConcurrentHashMap<>();
    private final Map<Class<?>, Object> areas = new ConcurrentHashMap<>();

    StubState(StubCatalog catalog) {
        this.catalog = catalog;
    }

    public static final class Account {
        public final String userId;
        public final String email;
        public volatile String password;
        public volatile String displayName;
        public volatile String status = "ACTIVE";
        public final List<String> roles = new ArrayList<>(List.of("VIEWER"));
        public final long createdAt = System.currentTimeMillis();

        Account(String userId, String email, String password, String displayName) {
            this.userId = userId;
            this.email = email;
            this.password = password;
            this.displayName = displayName;
        }
    }

    public static final class Session {
        public final String sessionId;
        public final Account account;
        public final String deviceId;
        public final long createdAt = System.currentTimeMillis();
        public volatile String accessToken;
        public volatile long accessExpiresAt;
        public volatile String refreshToken;
        public volatile long refreshExpiresAt;
        /** Refresh tokens already rotated away: presenting one again is a replay. */
        final List<String> spentRefresh = new ArrayList<>();
        public volatile boolean revoked;

        Session(String sessionId, Account account, String deviceId) {
            this.sessionId = sessionId;
            this.account = account;
            this.deviceId = deviceId;
        }

        public boolean active(long now) {
            return !revoked && refreshExpiresAt > now;
        }
    }

    /** Creates an account; null when the email is taken. */
    public synchronized Account createAccount(String email, String password, String displayName) {
        String normalized = email.trim().toLowerCase(java.util.Locale.ROOT);
        if (accountsByEmail.containsKey(normalized)) return null;
        Account account = new Account(id("u"), normalized, password, displayName);
        accountsById.put(account.userId, account);
        accountsByEmail.put(normalized, account);
        return account;
    }

    public Account accountByEmail(String email) {
        return email == null ? null : accountsByEmail.get(email.trim().toLowerCase(java.util.Locale.ROOT));
    }

    public Account account(String userId) {
        return userId == null ? null : accountsById.get(userId);
    }

    /** Opens a session with a fresh access and refresh token. */
    public synchronized Session openSession(Account account, String deviceId) {
        return openSession(account, deviceId, id("s"));
    }

    /** The same under a given session id (native sign-in names its sessions "SES-..."). */
    public synchronized Session openSession(Account account, String deviceId, String sessionId) {
        Session session = new Session(sessionId, account, deviceId);
        sessionsById.put(session.sessionId, session);
        issueTokens(session);
        return session;
    }

    private void issueTokens(Session session) {
        long now = System.currentTimeMillis();
        session.accessToken = "at_" + token();
        session.accessExpiresAt = now + ACCESS_TTL_MS;
        session.refreshToken = "rt_" + token();
        session.refreshExpiresAt = now + REFRESH_TTL_MS;
        sessionsByAccess.put(session.accessToken, session);
        sessionsByRefresh.put(session.refreshToken, session);
    }

    /** The live session of an access token, or null when unknown, expired or revoked. */
    public Session sessionForAccess(String accessToken) {
        Session session = accessToken == null ? null : sessionsByAccess.get(accessToken);
        long now = System.currentTimeMillis();
        return session != null && session.active(now) && accessToken.equals(session.accessToken)
                && session.accessExpiresAt > now && "ACTIVE".equals(session.account.status) ? session : null;
    }

    /** True when the access token is the current one of a session the server revoked. */
    public boolean revokedAccess(String accessToken) {
        for (Session session : sessionsById.values()) {
            if (session.revoked && session.accessToken.equals(accessToken)) return true;
        }
        return false;
    }

    public Session session(String sessionId) {
        return sessionId == null ? null : sessionsById.get(sessionId);
    }

    /** The account's sessions, oldest first. */
    public List<Session> sessions(Account account) {
        List<Session> out = new ArrayList<>();
        for (Session session : sessionsById.values()) if (session.account == account) out.add(session);
        out.sort((a, b) -> Long.compare(a.createdAt, b.createdAt));
        return out;
    }

    public enum Refresh { ROTATED, INVALID, REPLAYED }

    /**
     * Rotates both tokens of the session behind {@code refreshToken}. A refresh token that was
     * already rotated away is a replay and revokes the session.
     */
    public synchronized Refresh refresh(String refreshToken) {
        Session session = refreshToken == null ? null : sessionsByRefresh.get(refreshToken);
        if (session == null || !session.active(System.currentTimeMillis())) return Refresh.INVALID;
        if (!refreshToken.equals(session.refreshToken)) {
            revoke(session);
            return Refresh.REPLAYED;
        }
        sessionsByAccess.remove(session.accessToken);
        session.spentRefresh.add(session.refreshToken);
        issueTokens(session);
        return Refresh.ROTATED;
    }

    /** The session a refresh token belongs to (current or spent), or null. */
    public Session sessionForRefresh(String refreshToken) {
        return refreshToken == null ? null : sessionsByRefresh.get(refreshToken);
    }

    public synchronized void revoke(Session session) {
        session.revoked = true;
        sessionsByAccess.remove(session.accessToken);
    }

    /**
     * The state object of one area, made on first use: an area keeps its own maps in its own
     * class, e.g. {@code state.area(WalletState.class, WalletState::new)}.
     */
    @SuppressWarnings("unchecked")
    public <T> T area(Class<T> type, Supplier<T> make) {
        return (T) areas.computeIfAbsent(type, ignored -> make.get());
    }

    /** A fresh identifier: prefix, '_' and 24 lowercase hex digits. */
    public static String id(String prefix) {
        byte[] bytes = new byte[12];
        RANDOM.nextBytes(bytes);
        return prefix + (prefix.endsWith("_") ? "" : "_") + HexFormat.of().formatHex(bytes);
    }

    /** 32 random bytes as unpadded URL-safe Base64 (43 characters). */
    public static String token() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return base64Url(bytes);
    }

    public static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public static byte[] sha256(String text) {
        return sha256(text.getBytes(StandardCharsets.UTF_8));
    }
}
