/*
 * Part of the viewer backend stand-in (see ViewerStubServer): what the account area keeps beside
 * StubState's accounts and sessions — the mailbox of emailed codes, authenticator secrets, device
 * challenges and the members' own records. Reached as ViewerStubServer.state().area(...) or
 * AccountState.of(state).
 */
package com.drabedex.viewer.stub.server;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AccountState {
    private static final SecureRandom RANDOM = new SecureRandom();
    public static final long CODE_TTL_MS = 10L * 60L * 1000L;

    /** One emailed code, as the mailbox of its address holds it. */
    public static final class Mail {
        public final String email;
        public final String purpose;
        public final String code;
        public final long sentAt = System.currentTimeMillis();
        volatile int failures;
        volatile boolean used;

        Mail(String email, String purpose, String code) {
            this.email = email;
            this.purpose = purpose;
            this.code = code;
        }
    }

    /** A device challenge: one use, for one device and operation. */
    static final class Challenge {
        final String id;
        final String nonce;
        final String deviceId;
        final String publicKey;
        final String operation;
        final long expiresAt;

        Challenge(String id, String nonce, String deviceId, String publicKey, String operation, long expiresAt) {
            this.id = id;
            this.nonce = nonce;
            this.deviceId = deviceId;
            this.publicKey = publicKey;
            this.operation = operation;
            this.expiresAt = expiresAt;
        }
    }

    /** One notification of an account: what happened, when, and when the member read it. */
    public static final class Notification {
        public final String id = StubState.id("ntf");
        public final String typeCode;
        public final long createdAt = System.currentTimeMillis();
        volatile long readAt;

        Notification(String typeCode) {
            this.typeCode = typeCode;
        }
    }

    /**
     * The app's signing certificate as the service knows it (the installed test app is signed with
     * it, see ViewerDevice); device proofs name the app by its digest.
     */
    public static final byte[] APP_SIGNING_CERTIFICATE =
            "viewer test signing certificate".getBytes(java.nio.charset.StandardCharsets.US_ASCII);

    /**
     * A device key the account registered (recovery or native enrollment), by its device id. A new
     * device's key waits for another device's decision; a recovered one is trusted at once.
     */
    public static final class NativeDevice {
        public final String deviceId;
        final StubState.Account account;
        final java.security.PublicKey key;
        final byte[] digest;
        final long credentialId;
        final long registeredAt = System.currentTimeMillis();
        /** null while the key waits for approval, else GRANT or DENY. */
        public volatile String decision;

        NativeDevice(String deviceId, StubState.Account account, java.security.PublicKey key, byte[] digest,
                long credentialId, String decision) {
            this.deviceId = deviceId;
            this.account = account;
            this.key = key;
            this.digest = digest;
            this.credentialId = credentialId;
            this.decision = decision;
        }
    }

    private final Map<String, List<Mail>> mailboxes = new ConcurrentHashMap<>();
    /** Confirmed authenticator secrets (base32) by user id. */
    final Map<String, String> totpSecrets = new ConcurrentHashMap<>();
    final Map<String, Challenge> challenges = new ConcurrentHashMap<>();
    /** Each account's favorite dramas with the time they were added, oldest first. */
    final Map<String, Map<String, Long>> favorites = new ConcurrentHashMap<>();
    /** Each account's played episodes with the time each was last played. */
    final Map<String, Map<String, Long>> plays = new ConcurrentHashMap<>();
    /** Each account's number in device proofs (positive), by user id. */
    private final Map<String, Long> numbers = new ConcurrentHashMap<>();
    /** Registered device keys by device id. */
    final Map<String, NativeDevice> devices = new ConcurrentHashMap<>();
    /** Each account's notifications, oldest first. */
    final Map<String, List<Notification>> notifications = new ConcurrentHashMap<>();

    public static AccountState of(StubState state) {
        return state.area(AccountState.class, AccountState::new);
    }

    /** Sends a fresh six-digit code to the address; earlier codes of that purpose stop working. */
    public synchronized Mail mail(String email, String purpose) {
        String address = email.trim().toLowerCase(Locale.ROOT);
        List<Mail> box = mailboxes.computeIfAbsent(address, ignored -> new ArrayList<>());
        for (Mail earlier : box) if (earlier.purpose.equals(purpose)) earlier.used = true;
        Mail mail = new Mail(address, purpose, String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000)));
        box.add(mail);
        return mail;
    }

    /** The newest code sent to the address (any purpose), or null: what the member reads in the inbox. */
    public synchronized String lastCode(String email) {
        List<Mail> box = mailboxes.get(email.trim().toLowerCase(Locale.ROOT));
        return box == null || box.isEmpty() ? null : box.get(box.size() - 1).code;
    }

    /** The live code of this purpose, or null (none, used, expired or five failures). */
    synchronized Mail pending(String email, String purpose) {
        List<Mail> box = mailboxes.get(email.trim().toLowerCase(Locale.ROOT));
        if (box == null) return null;
        for (int i = box.size() - 1; i >= 0; i--) {
            Mail mail = box.get(i);
            if (!mail.purpose.equals(purpose)) continue;
            return mail.used || mail.failures >= 5
                    || mail.sentAt + CODE_TTL_MS < System.currentTimeMillis() ? null : mail;
        }
        return null;
    }

    /** Checks a typed code against the live code; a match uses it up, a miss counts a failure. */
    synchronized boolean redeem(String email, String purpose, String typed) {
        Mail mail = pending(email, purpose);
        if (mail == null) return false;
        if (!mail.code.equals(typed)) {
            mail.failures++;
            return false;
        }
        mail.used = true;
        return true;
    }

    /** Records a confirmed authenticator for the account (what the security center's confirm does). */
    public void enrollAuthenticator(StubState.Account account, String base32Secret) {
        totpSecrets.put(account.userId, base32Secret);
    }

    /** Tells the account of an event (a type of NotificationEndpoints.MESSAGES). */
    public synchronized Notification notice(StubState.Account account, String typeCode) {
        Notification notification = new Notification(typeCode);
        notifications.computeIfAbsent(account.userId, ignored -> new ArrayList<>()).add(notification);
        return notification;
    }

    /** The account's notifications, newest first. */
    synchronized List<Notification> notifications(StubState.Account account) {
        List<Notification> out = new ArrayList<>(notifications.getOrDefault(account.userId, List.of()));
        java.util.Collections.reverse(out);
        return out;
    }

    /**
     * Records that the member played an episode now: what member playback progress and a guest
     * import report, and what the watch history lists.
     */
    public void recordPlay(String userId, String episodeId) {
        Map<String, Long> played = plays.computeIfAbsent(userId, ignored -> new ConcurrentHashMap<>());
        synchronized (played) {
            played.remove(episodeId);
            played.put(episodeId, System.currentTimeMillis());
        }
    }

    /** Each account's trust version: every approval decision moves it on. */
    final Map<String, Long> trustVersions = new ConcurrentHashMap<>();

    /** Registers a device key for the account; decision null leaves it waiting for approval. */
    synchronized NativeDevice register(String deviceId, StubState.Account account, java.security.PublicKey key,
            String decision) {
        NativeDevice device = new NativeDevice(deviceId, account, key, StubState.sha256(key.getEncoded()),
                devices.size() + 1L, decision);
        devices.put(deviceId, device);
        return device;
    }

    /**
     * Another phone of the account that enrolled as a new device and now waits for this one's
     * approval (what its native new-device enrollment leaves at the service): its device id.
     */
    public String pendingNewDevice(StubState.Account account) throws java.security.GeneralSecurityException {
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        String deviceId = NativeAuthEndpoints.deviceId();
        register(deviceId, account, generator.generateKeyPair().getPublic(), null);
        notice(account, "SECURITY_DEVICE_APPROVAL");
        return deviceId;
    }

    /** The account's positive number, as device-proof messages carry it. */
    synchronized long number(StubState.Account account) {
        return numbers.computeIfAbsent(account.userId, ignored -> (long) numbers.size() + 1L);
    }

    /** "android:<package>:sha256:<hex of the signing certificate's SHA-256>", the app's source. */
    static String trustedSource() {
        return "android:com.drabedex.viewer:sha256:" + java.util.HexFormat.of().formatHex(StubState.sha256(APP_SIGNING_CERTIFICATE));
    }

    /** True when the typed code is the live code of that purpose (it stays usable until it expires). */
    synchronized boolean proves(String email, String purpose, String typed) {
        Mail mail = pending(email, purpose);
        if (mail == null) return false;
        if (!mail.code.equals(typed)) {
            mail.failures++;
            return false;
        }
        return true;
    }

    /** True when the account has a confirmed authenticator. */
    public boolean hasAuthenticator(StubState.Account account) {
        return totpSecrets.containsKey(account.userId);
    }

    /** Checks a six-digit authenticator code against the account's secret (one step either side). */
    boolean totpMatches(StubState.Account account, String code) {
        String secret = totpSecrets.get(account.userId);
        return secret != null && totpMatches(secret, code);
    }

    static boolean totpMatches(String secret, String code) {
        if (code == null || !code.matches("[0-9]{6}")) return false;
        long step = System.currentTimeMillis() / 30_000L;
        for (long s = step - 1; s <= step + 1; s++) {
            if (totp(secret, s).equals(code)) return true;
        }
        return false;
    }

    /** RFC 6238 code (HMAC-SHA1, 6 digits, 30 s) of a base32 secret at a time step. */
    public static String totp(String base32Secret, long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(base32(base32Secret), "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            int offset = hash[hash.length - 1] & 0x0f;
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            return String.format(Locale.ROOT, "%06d", binary % 1_000_000);
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** The code an authenticator app shows now for the secret. */
    public static String totpNow(String base32Secret) {
        return totp(base32Secret, System.currentTimeMillis() / 30_000L);
    }

    /** A fresh 20-byte secret in base32 (32 characters A-Z2-7). */
    static String newTotpSecret() {
        byte[] bytes = new byte[20];
        RANDOM.nextBytes(bytes);
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        StringBuilder out = new StringBuilder();
        int buffer = 0;
        int bits = 0;
        for (byte b : bytes) {
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                out.append(alphabet.charAt((buffer >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        return out.toString();
    }

    private static byte[] base32(String text) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        ByteBuffer out = ByteBuffer.allocate(text.length() * 5 / 8);
        int buffer = 0;
        int bits = 0;
        for (char c : text.toCharArray()) {
            buffer = (buffer << 5) | alphabet.indexOf(c);
            bits += 5;
            if (bits >= 8) {
                out.put((byte) (buffer >> (bits - 8)));
                bits -= 8;
            }
        }
        return out.array();
    }
}
