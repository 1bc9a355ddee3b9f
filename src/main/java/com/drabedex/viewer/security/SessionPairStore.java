/*
 * Keeps one encrypted access and refresh token pair in a pluggable RecordStore. Each record is
 * sealed with AES-GCM under a KeyProvider key, with the application binding as associated data. A
 * record is a 4-byte magic, a 12-byte IV, then ciphertext and tag. Version 1 holds the pair, and
 * version 2, which every write uses, adds a fence flag. Refresh runs beginRefreshFence then
 * completeRefresh; while fenced, reads refuse to return the pair and replacements may not reuse
 * either fenced token. Login captures a LoginSnapshot of the exact ciphertext so
 * replaceFromTrustedIssuerIfCurrent writes only if nothing changed. Every method except the
 * constructor and the private helpers is synchronized on the store instance.
 */
package com.drabedex.viewer.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class SessionPairStore {
    /**
     * The last magic byte is the format version; decode checks it against the version byte inside
     * the decrypted plaintext.
     */
    private static final byte[] MAGIC_V1 = { 'V', 'D', 'S', 1 };
    private static final byte[] MAGIC_V2 = { 'V', 'D', 'S', 2 };
    /**
     * One version byte plus two 46-byte tokens gives 93 bytes; version 2 adds the fence byte for
     * 94.
     */
    private static final int PLAIN_V1_BYTES = 1 + SessionPairStore.TOKEN_BYTES + SessionPairStore.TOKEN_BYTES;
    private static final int PLAIN_V2_BYTES = 2 + SessionPairStore.TOKEN_BYTES + SessionPairStore.TOKEN_BYTES;
    private static final int TOKEN_BYTES = 46;
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    /**
     * Checked in open before any decryption; both valid record sizes, 125 and 126, fall well below
     * it.
     */
    private static final int MAX_RECORD_BYTES = 256;
    /**
     * Tokens are a three-character prefix followed by 43 URL-safe characters, the last drawn from
     * a narrower set. valid also requires exactly 46 characters.
     */
    private static final Pattern ACCESS = Pattern.compile("at_[A-Za-z0-9_-]{42}[AEIMQUYcgkosw048]");
    private static final Pattern REFRESH = Pattern.compile("rt_[A-Za-z0-9_-]{42}[AEIMQUYcgkosw048]");

    /**
     * seal asks with create true and open with false; both turn a null key into a
     * GeneralSecurityException.
     */
    public interface KeyProvider { SecretKey key(boolean create) throws GeneralSecurityException; }

    public interface RecordStore {
        byte[] read() throws Exception;
        void replace(byte[] record) throws Exception;
        void clear() throws Exception;

        /**
         * Stores that do not override this make the guarded login write fail, because
         * replaceFromTrustedIssuerIfCurrent maps the exception to SessionException.
         */
        default boolean compareAndReplace(byte[] expectedCurrent, byte[] replacement) throws Exception {
            throw new UnsupportedOperationException("conditional secure session unavailable");
        }
    }

    private final RecordStore records;
    private final KeyProvider keys;
    private final byte[] aad;

    /**
     * The binding must be 1 to 128 bytes and is cloned, so later changes to the caller's array
     * cannot alter the associated data. Records sealed under a different binding fail to open.
     */
    public SessionPairStore(RecordStore records, KeyProvider keys, byte[] applicationBinding) {
        if (records == null || keys == null || applicationBinding == null
            || applicationBinding.length == 0 || applicationBinding.length > 128) {
            throw new IllegalArgumentException("invalid secure session adapter");
        }
        this.records = records;
        this.keys = keys;
        this.aad = applicationBinding.clone();
    }

    /** Captures the decoded record beside the exact current ciphertext for guarded replacement. */
    synchronized LoginSnapshot captureForLogin() throws SessionException {
        byte[] current = readRaw();
        // The snapshot clones the ciphertext, so erasing the read buffer afterward leaves it
        // intact. An absent record yields a snapshot whose record and raw are both null.
        try { return new LoginSnapshot(this, decode(current), current); }
        finally { erase(current); }
    }

    /**
     * Decodes only so that corrupt or unopenable data fails here, then compares bytes with the
     * snapshot. Arrays.equals treats two nulls as equal, so a store that was empty at capture and
     * is still empty counts as current.
     */
    synchronized boolean isCurrentForLogin(LoginSnapshot expected) throws SessionException {
        requireOwner(expected);
        byte[] current = readRaw();
        try {
            decode(current);
            return Arrays.equals(expected.raw, current);
        } finally { erase(current); }
    }

    /**
     * Returns null when the stored bytes changed since the snapshot or compareAndReplace declines,
     * and returns a fresh snapshot on success. After writing, it reads back and requires identical
     * bytes, an unfenced state and the same tokens. Any mismatch or store error becomes
     * SessionException.
     */
    synchronized LoginSnapshot replaceFromTrustedIssuerIfCurrent(
        LoginSnapshot expected, String access, String refresh) throws SessionException {
        requireOwner(expected);
        if (!valid(ACCESS, access) || !valid(REFRESH, refresh)) throw new SessionException();
        if (!isCurrentForLogin(expected)) return null;
        StoredRecord before = expected.record;
        // As in replaceFromTrustedIssuer, a fenced snapshot may not be replaced by a pair that
        // repeats either of its tokens.
        if (before != null && before.refreshFenced && (before.pair.accessToken.equals(access)
            || before.pair.refreshToken.equals(refresh))) throw new SessionException();
        // Cloned so the erase in finally zeroes this copy and not the snapshot's own bytes.
        byte[] rawBefore = expected.raw == null ? null : expected.raw.clone();
        byte[] encoded = null;
        byte[] stored = null;
        try {
            encoded = encryptedV2(access, refresh, false);
            if (!records.compareAndReplace(rawBefore, encoded)) return null;
            stored = readRaw();
            StoredRecord decoded = decode(stored);
            if (!Arrays.equals(encoded, stored) || decoded == null
                || decoded.refreshFenced || !same(decoded.pair, access, refresh)) {
                throw new SessionException();
            }
            return new LoginSnapshot(this, decoded, stored);
        } catch (Exception exception) {
            throw new SessionException();
        } finally {
            erase(encoded);
            erase(stored);
            erase(rawBefore);
        }
    }

    private void requireOwner(LoginSnapshot expected) throws SessionException {
        if (expected == null || expected.owner != this) throw new SessionException();
    }

    private byte[] readRaw() throws SessionException {
        try { return records.read(); }
        catch (Exception exception) { throw new SessionException(); }
    }

    private static void erase(byte[] value) { if (value != null) Arrays.fill(value, (byte) 0); }

    /** Replaces the stored pair; rejects reusing either token of a fenced record. */
    public synchronized void replaceFromTrustedIssuer(String access, String refresh) throws SessionException {
        if (!valid(ACCESS, access) || !valid(REFRESH, refresh)) throw new SessionException();
        // readRecord throws on a corrupt or unopenable record, so such a record blocks this write.
        // An absent record allows it.
        StoredRecord current = readRecord();
        if (current != null && current.refreshFenced && (current.pair.accessToken.equals(access)
            || current.pair.refreshToken.equals(refresh))) throw new SessionException();
        writeV2(access, refresh, false);
    }

    public synchronized void replace(String access, String refresh) throws SessionException {
        replaceFromTrustedIssuer(access, refresh);
    }

    /**
     * First refresh step. It succeeds only when an unfenced record holds exactly the expected
     * pair, then rewrites the same tokens with the fence set, so a second call before
     * completeRefresh fails.
     */
    public synchronized void beginRefreshFence(String expectedAccess, String expectedRefresh) throws SessionException {
        StoredRecord current = readRecord();
        if (current == null || current.refreshFenced
            || !same(current.pair, expectedAccess, expectedRefresh)) throw new SessionException();
        writeV2(expectedAccess, expectedRefresh, true);
    }

    /**
     * Second step. The fenced record must still hold the expected pair, and the new access and
     * refresh tokens must be well formed and each differ from its predecessor; the new pair is
     * then written unfenced.
     */
    public synchronized void completeRefresh(String expectedAccess, String expectedRefresh,
        String access, String refresh) throws SessionException {
        StoredRecord current = readRecord();
        if (current == null || !current.refreshFenced || !same(current.pair, expectedAccess, expectedRefresh)
            || !valid(ACCESS, access) || !valid(REFRESH, refresh)
            || current.pair.accessToken.equals(access) || current.pair.refreshToken.equals(refresh)) {
            throw new SessionException();
        }
        writeV2(access, refresh, false);
    }

    private void writeV2(String access, String refresh, boolean fenced) throws SessionException {
        byte[] encoded = null;
        try { encoded = encryptedV2(access, refresh, fenced); records.replace(encoded); }
        catch (Exception exception) { throw new SessionException(); }
        finally { erase(encoded); }
    }

    /**
     * Layout is version, fence flag, access token, refresh token. Each copy fills exactly 46 bytes
     * because every caller's tokens have passed valid, directly or through decode. The plaintext
     * and token byte arrays are zeroed whether sealing succeeds or fails.
     */
    private byte[] encryptedV2(String access, String refresh, boolean fenced) throws GeneralSecurityException {
        byte[] plain = new byte[PLAIN_V2_BYTES];
        plain[0] = 2; plain[1] = fenced ? (byte) 1 : 0;
        byte[] accessBytes = access.getBytes(StandardCharsets.US_ASCII);
        byte[] refreshBytes = refresh.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(accessBytes, 0, plain, 2, TOKEN_BYTES);
        System.arraycopy(refreshBytes, 0, plain, 2 + TOKEN_BYTES, TOKEN_BYTES);
        try { return seal(plain, MAGIC_V2); }
        finally { Arrays.fill(plain, (byte) 0); Arrays.fill(accessBytes, (byte) 0); Arrays.fill(refreshBytes, (byte) 0); }
    }

    /**
     * An absent record gives null. A fenced record throws instead, so callers never receive a pair
     * while a refresh is in progress.
     */
    public synchronized SessionPair read() throws SessionException {
        StoredRecord record = readRecord();
        if (record != null && record.refreshFenced) throw new SessionException();
        return record == null ? null : record.pair;
    }

    /** Caches the last decoded record, keyed by the exact ciphertext and the key that opened it. */
    static final class ReadProof {
        private final SessionPairStore owner;
        private byte[] bytes;
        private SecretKey key;
        private StoredRecord record;

        private ReadProof(SessionPairStore owner) { this.owner = owner; }
        private void clear() {
            erase(bytes);
            bytes = null;
            key = null;
            record = null;
        }
        @Override public String toString() { return "ReadProof[redacted]"; }
    }

    synchronized ReadProof newReadProof() { return new ReadProof(this); }

    /**
     * The cached record is reused only when an equal key opens byte-identical ciphertext;
     * otherwise the proof is refilled from a fresh decode. An absent record clears the proof and
     * returns null. Any failure, including a fenced record, clears it before throwing, so the next
     * call decodes afresh.
     */
    synchronized SessionPair read(ReadProof proof) throws SessionException {
        if (proof == null || proof.owner != this) throw new SessionException();
        byte[] raw = null;
        try {
            raw = readRaw();
            if (raw == null) { proof.clear(); return null; }
            SecretKey activeKey = keys.key(false);
            if (activeKey == null) throw new GeneralSecurityException("missing session key");
            final StoredRecord decoded;
            if (proof.record != null && activeKey.equals(proof.key) && Arrays.equals(raw, proof.bytes)) {
                decoded = proof.record;
            } else {
                proof.clear();
                decoded = decode(raw, activeKey);
                // raw is cloned because the finally block erases it.
                proof.bytes = raw.clone();
                proof.key = activeKey;
                proof.record = decoded;
            }
            if (decoded.refreshFenced) throw new SessionException();
            return decoded.pair;
        } catch (Exception failure) {
            proof.clear();
            throw new SessionException();
        } finally { erase(raw); }
    }

    public synchronized StoredRecord readRecord() throws SessionException {
        byte[] record = readRaw();
        try { return decode(record); }
        finally { erase(record); }
    }

    private StoredRecord decode(byte[] record) throws SessionException {
        return decode(record, null);
    }

    /**
     * Both the header version byte and the decrypted version byte must agree, so a record whose
     * header and content disagree is rejected. Version 1 records read as unfenced with the pair at
     * offset 1. Every failure, including a bad tag or a malformed token, becomes SessionException,
     * and the plaintext is zeroed in finally.
     */
    private StoredRecord decode(byte[] record, SecretKey currentKey) throws SessionException {
        if (record == null) return null;
        byte[] plain = null;
        try {
            plain = open(record, currentKey);
            final boolean fenced;
            final int pairOffset;
            // Index 3 is the last magic byte, where the header carries the version.
            if (record[MAGIC_V1.length - 1] == 1 && plain.length == PLAIN_V1_BYTES && plain[0] == 1) {
                fenced = false; pairOffset = 1;
            } else if (record[MAGIC_V2.length - 1] == 2 && plain.length == PLAIN_V2_BYTES
                && plain[0] == 2 && (plain[1] == 0 || plain[1] == 1)) {
                fenced = plain[1] == 1; pairOffset = 2;
            } else throw new CorruptRecordException();
            String access = new String(plain, pairOffset, TOKEN_BYTES, StandardCharsets.US_ASCII);
            String refresh = new String(plain, pairOffset + TOKEN_BYTES, TOKEN_BYTES, StandardCharsets.US_ASCII);
            if (!valid(ACCESS, access) || !valid(REFRESH, refresh)) throw new CorruptRecordException();
            return new StoredRecord(new SessionPair(access, refresh), fenced);
        } catch (CorruptRecordException | BadPaddingException exception) {
            throw new SessionException();
        } catch (GeneralSecurityException exception) {
            throw new SessionException();
        } catch (RuntimeException exception) { throw new SessionException(); }
        finally { if (plain != null) Arrays.fill(plain, (byte) 0); }
    }

    public synchronized void clear() throws SessionException {
        try { records.clear(); }
        catch (Exception exception) { throw new SessionException(); }
    }

    /**
     * With no IV supplied, the provider chooses a random one, which must be 12 bytes and is stored
     * after the magic. A 94-byte plaintext yields 4 + 12 + 94 + 16 = 126 bytes.
     */
    private byte[] seal(byte[] plain, byte[] magic) throws GeneralSecurityException {
        SecretKey key = keys.key(true);
        if (key == null) throw new GeneralSecurityException("missing session key");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = cipher.getIV();
        if (iv == null || iv.length != IV_BYTES) throw new GeneralSecurityException("invalid GCM IV");
        cipher.updateAAD(aad);
        byte[] ciphertext = cipher.doFinal(plain);
        byte[] stored = new byte[magic.length + iv.length + ciphertext.length];
        System.arraycopy(magic, 0, stored, 0, magic.length);
        System.arraycopy(iv, 0, stored, magic.length, iv.length);
        System.arraycopy(ciphertext, 0, stored, magic.length + iv.length, ciphertext.length);
        Arrays.fill(ciphertext, (byte) 0); Arrays.fill(iv, (byte) 0);
        return stored;
    }

    private byte[] open(byte[] record, SecretKey currentKey)
        throws GeneralSecurityException, CorruptRecordException {
        if (record.length < MAGIC_V1.length || record.length > MAX_RECORD_BYTES) throw new CorruptRecordException();
        boolean v1magic = matches(record, MAGIC_V1);
        // Exact sizes are 4 + 12 + 93 + 16 = 125 for version 1 and 126 for version 2. Any other
        // length is treated as corrupt before decryption.
        boolean v1 = v1magic && record.length == MAGIC_V1.length + IV_BYTES + PLAIN_V1_BYTES + 16;
        boolean v2magic = matches(record, MAGIC_V2);
        boolean v2 = v2magic && record.length == MAGIC_V2.length + IV_BYTES + PLAIN_V2_BYTES + 16;
        if (!v1 && !v2) throw new CorruptRecordException();
        SecretKey key = currentKey == null ? keys.key(false) : currentKey;
        if (key == null) throw new GeneralSecurityException("missing session key");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV is read in place from bytes 4 through 15; everything after it is ciphertext
        // followed by the 16-byte tag.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, record, MAGIC_V1.length, IV_BYTES));
        cipher.updateAAD(aad);
        return cipher.doFinal(record, MAGIC_V1.length + IV_BYTES, record.length - MAGIC_V1.length - IV_BYTES);
    }

    private static boolean matches(byte[] record, byte[] magic) {
        // The minimum-length check in open guarantees record has at least magic.length bytes here.
        for (int index = 0; index < magic.length; index++) if (record[index] != magic[index]) return false;
        return true;
    }

    private static boolean same(SessionPair pair, String access, String refresh) {
        return pair != null && pair.accessToken.equals(access) && pair.refreshToken.equals(refresh);
    }

    private static boolean valid(Pattern pattern, String token) {
        return token != null && token.length() == TOKEN_BYTES && pattern.matcher(token).matches();
    }

    public static final class SessionException extends Exception {
        SessionException() { super("secure session unavailable"); }
    }
    public static final class SessionPair {
        public final String accessToken;
        public final String refreshToken;
        private SessionPair(String access, String refresh) { accessToken = access; refreshToken = refresh; }
        /**
         * Redacted so that logging a pair does not print its tokens.
         */
        @Override public String toString() { return "SessionPair[redacted]"; }
    }
    public static final class StoredRecord {
        public final SessionPair pair; public final boolean refreshFenced;
        private StoredRecord(SessionPair pair, boolean fenced) { this.pair = pair; refreshFenced = fenced; }
    }
    /**
     * Ties a decoded record to the exact ciphertext and the store that produced it. requireOwner
     * rejects snapshots that came from a different store instance.
     */
    static final class LoginSnapshot {
        private final SessionPairStore owner;
        final StoredRecord record;
        private final byte[] raw;
        private LoginSnapshot(SessionPairStore owner, StoredRecord record, byte[] raw) {
            this.owner = owner; this.record = record;
            this.raw = raw == null ? null : raw.clone();
        }
        @Override public String toString() { return "LoginSnapshot[redacted]"; }
    }
    public static final class CorruptRecordException extends Exception { }
}
