/*
 * Keeps one encrypted FIRST key record behind a RecordStore and moves it through its enrollment
 * states using compare-and-replace writes. capture reads, decrypts and decodes the stored bytes
 * into a Snapshot that keeps the exact ciphertext. begin and each record method first check
 * through isCurrent that the store still holds those bytes, then validate the receipt or
 * registration against the record. They then call replace, which seals the new record and swaps it
 * in against the old bytes. Callers must pass the Snapshot each call returns into the next call,
 * because an older one no longer matches. Failures inside these methods surface only as
 * Unavailable.
 */
package com.drabedex.viewer.security;

import java.util.Arrays;
import java.util.List;

final class NativeFirstKeyStore {
    /**
     * Format prefix written before the 12-byte GCM IV; open rejects data whose first five bytes
     * differ from it.
     */
    private static final byte[] MAGIC = {'V', 'D', 'F', 'E', 1};
    /**
     * Upper bound for sealed data, 256 * 1024 + 128 = 262272 bytes; seal refuses to produce more,
     * and open and isCurrent reject stored data above it.
     */
    static final int MAX_ENCRYPTED = 256 * 1024 + 128;
    private final RecordStore records;
    private final KeyProvider keys;
    /**
     * Authenticated data bound into every seal and open, so ciphertext sealed under another aad
     * fails the GCM tag check; it is cloned in the constructor, so later changes to the caller's
     * array do not reach it.
     */
    private final byte[] aad;
    /**
     * Only source accepted by checkSource for decoded and replacement records, and by recordKey
     * for registrations.
     */
    private final String trustedSource;

    /**
     * capture treats a null read as an empty store; replace passes null as match when its snapshot
     * held no record, and treats a false result as a lost race.
     */
    interface RecordStore { byte[] read() throws Exception; boolean compareAndReplace(byte[] match, byte[] value) throws Exception; }
    /**
     * seal asks with create true only when writing over an empty snapshot; open always asks with
     * false.
     */
    interface KeyProvider { javax.crypto.SecretKey key(boolean create) throws Exception; }
    /**
     * One failure type for every store operation; its fixed message carries no detail of the
     * cause.
     */
    static final class Unavailable extends Exception { Unavailable() { super("FIRST key association unavailable"); } }

    /**
     * View of the store taken at capture or after a write: record is the decoded record, or null
     * when empty; raw is the exact ciphertext, used by isCurrent and as the compareAndReplace
     * match; owner ties it to the store that made it.
     */
    static final class Snapshot {
        private final NativeFirstKeyStore owner; final NativeFirstKeyRecord record; private final byte[] raw;
        /**
         * raw is cloned because capture and replace wipe their own buffers in finally blocks after
         * building the snapshot.
         */
        private Snapshot(NativeFirstKeyStore o, NativeFirstKeyRecord r, byte[] b) { owner = o; record = r; raw = b == null ? null : b.clone(); }
        @Override public String toString() { return "NativeFirstKeySnapshot[redacted]"; }
    }

    NativeFirstKeyStore(RecordStore records, KeyProvider keys, byte[] aad, String trustedSource) {
        NativeFirstKeyRecord.require(records != null && keys != null && aad != null && aad.length > 0 && aad.length <= 512);
        NativeFirstKeyRecord.label(trustedSource, 512);
        // trustedSource must have the form android:<name>:sha256:<64 lowercase hex digits>, where
        // name uses letters, digits, underscore or dot.
        NativeFirstKeyRecord.require(trustedSource.matches("android:[A-Za-z0-9_.]+:sha256:[0-9a-f]{64}"));
        this.records = records; this.keys = keys; this.aad = aad.clone(); this.trustedSource = trustedSource;
    }

    synchronized Snapshot capture() throws Unavailable {
        byte[] encrypted = null, clear = null;
        // An empty store gives a snapshot with null record and raw, which begin accepts; otherwise
        // the bytes are opened, decoded and source-checked, and any failure, including a tag
        // mismatch, becomes Unavailable.
        try { encrypted = records.read(); if (encrypted == null) return new Snapshot(this, null, null); clear = open(encrypted);
            NativeFirstKeyRecord record = NativeFirstKeyRecord.decode(clear); checkSource(record); return new Snapshot(this, record, encrypted);
        } catch (Exception exception) { throw new Unavailable(); } finally { NativeFirstKeyRecord.wipe(encrypted); NativeFirstKeyRecord.wipe(clear); }
    }
    synchronized boolean isCurrent(Snapshot snapshot) throws Unavailable {
        // Compares raw bytes without decrypting: a snapshot from another store instance is never
        // current, and an empty snapshot matches an empty store because Arrays.equals treats two
        // nulls as equal.
        if (snapshot == null || snapshot.owner != this) return false; byte[] current = null;
        // Stored data shorter than 33 bytes (5 prefix + 12 IV + 16 tag) or longer than
        // MAX_ENCRYPTED raises Unavailable rather than returning false.
        try { current = records.read(); if (current != null && (current.length < MAGIC.length + 12 + 16 || current.length > MAX_ENCRYPTED)) throw new Unavailable(); return Arrays.equals(snapshot.raw, current); }
        catch (Exception exception) { throw new Unavailable(); } finally { NativeFirstKeyRecord.wipe(current); }
    }
    /**
     * Creates a record only from an empty snapshot, using three fresh random values; on a store
     * that already holds a record it throws Unavailable.
     */
    synchronized Snapshot begin(Snapshot original) throws Unavailable { try { requireCurrent(original); NativeFirstKeyRecord.require(original.record == null);
        return replace(original, NativeFirstKeyRecord.prepared(randomKey(), randomKey(), randomKey())); } catch (Exception exception) { throw new Unavailable(); } }
    synchronized Snapshot recordIssue(Snapshot original, AndroidFirstEnrollmentWire.Receipt issue) throws Unavailable {
        byte[] nonce = null; try { requireCurrent(original); NativeFirstKeyRecord.require(original.record != null && issue != null);
            // An issue receipt must carry an expiry and no recorded time; the nonce copied from it
            // is wiped in finally.
            nonce = issue.nonce(); NativeFirstKeyRecord.require(issue.expiresAtUnixMilli != null && issue.recordedAtUnixMilli == null);
            return replace(original, original.record.issue(issue.deviceId, issue.requestId, issue.candidateVersion, nonce, issue.expiresAtUnixMilli));
        } catch (Exception exception) { throw new Unavailable(); } finally { NativeFirstKeyRecord.wipe(nonce); } }
    synchronized Snapshot recordKey(Snapshot original, AndroidUserVerifiedDeviceProof.Registration registration) throws Unavailable {
        byte[] public_ = null, commitment = null; List<byte[]> chain = null; try { requireCurrent(original); NativeFirstKeyRecord.require(original.record != null && registration != null);
            // The registration's source must equal this store's; the public key, digest and each
            // certificate taken from it are wiped in finally.
            NativeFirstKeyRecord.require(trustedSource.equals(registration.trustedSource()));
            public_ = registration.publicKeySpki(); commitment = registration.credentialDigest(); chain = registration.attestationChain();
            return replace(original, original.record.key(registration.keyAlias(), registration.trustedSource(), public_, commitment, chain));
        } catch (Exception exception) { throw new Unavailable(); } finally { NativeFirstKeyRecord.wipe(public_); NativeFirstKeyRecord.wipe(commitment);
            if (chain != null) for (byte[] certificate : chain) NativeFirstKeyRecord.wipe(certificate); } }
    synchronized Snapshot recordEnrollment(Snapshot original, AndroidFirstEnrollmentWire.Receipt finish) throws Unavailable {
        try {
            requireCurrent(original);
            NativeFirstKeyRecord record = original.record;
            NativeFirstKeyRecord.require(record != null && finish != null);
            // A finish receipt needs a recorded time, no expiry and no nonce, and must name the
            // record's device, request and candidate version.
            NativeFirstKeyRecord.require(
                finish.recordedAtUnixMilli != null && finish.expiresAtUnixMilli == null && finish.nonce() == null
                    && record.deviceId.equals(finish.deviceId) && record.requestId.equals(finish.requestId)
                    && record.candidateVersion == finish.candidateVersion
            );
            return replace(original, record.enroll());
        } catch (Exception exception) {
            throw new Unavailable();
        }
    }
    synchronized Snapshot recordEnrollmentExpired(Snapshot original, AndroidFirstEnrollmentWire.Receipt expired) throws Unavailable {
        try {
            requireCurrent(original);
            NativeFirstKeyRecord record = original.record;
            // Only a KEY_CREATED record can expire here, and only against an unrecorded EXPIRED
            // receipt without a nonce that matches device, request, candidate version and expiry
            // exactly.
            NativeFirstKeyRecord.require(
                record != null && record.state == NativeFirstKeyRecord.State.KEY_CREATED
                    && expired != null && "EXPIRED".equals(expired.status)
                    && expired.recordedAtUnixMilli == null && expired.nonce() == null
                    && record.deviceId.equals(expired.deviceId) && record.requestId.equals(expired.requestId)
                    && record.candidateVersion == expired.candidateVersion
                    && record.expiresAtUnixMilli.equals(expired.expiresAtUnixMilli)
            );
            // Resets to a prepared record that keeps installId but gets two new random values.
            return replace(original, NativeFirstKeyRecord.prepared(record.installId, randomKey(), randomKey()));
        } catch (Exception exception) { throw new Unavailable(); }
    }
    synchronized Snapshot recordActivation(Snapshot original, AndroidFirstActivationWire.Receipt finish) throws Unavailable {
        try { requireCurrent(original); NativeFirstKeyRecord.require(original.record != null && finish != null); NativeFirstKeyRecord record = original.record;
            // Accepts an ACTIVATED receipt with a recorded time and no signable message that
            // matches device and candidate version, with a trust version of at least 2.
            NativeFirstKeyRecord.require(finish.state == AndroidFirstActivationWire.State.ACTIVATED
                && finish.recordedAtUnixMilli != null && finish.signableMessage == null
                && record.deviceId.equals(finish.deviceId)
                && record.candidateVersion == finish.candidateVersion && finish.trustVersion > 1);
            return replace(original, record.activate(finish.trustVersion)); }
        catch (Exception exception) { throw new Unavailable(); } }
    synchronized Snapshot recordActivationExpired(Snapshot original, AndroidFirstActivationWire.Receipt expired) throws Unavailable {
        try {
            requireCurrent(original);
            NativeFirstKeyRecord record = original.record;
            // Only an ENROLLED record paired with an unrecorded EXPIRED receipt that has no
            // signable message can renew, and it gets one new random value.
            NativeFirstKeyRecord.require(
                record != null && expired != null && record.state == NativeFirstKeyRecord.State.ENROLLED
                    && expired.state == AndroidFirstActivationWire.State.EXPIRED
                    && expired.recordedAtUnixMilli == null && expired.signableMessage == null
                    && record.deviceId.equals(expired.deviceId)
                    && record.candidateVersion == expired.candidateVersion
            );
            return replace(original, record.renewActivation(randomKey()));
        } catch (Exception exception) { throw new Unavailable(); }
    }

    /**
     * Each mutation checks here first, so a snapshot overtaken by another write fails before
     * anything is encrypted.
     */
    private void requireCurrent(Snapshot original) throws Unavailable { if (!isCurrent(original)) throw new Unavailable(); }
    /**
     * A record without a trusted source passes; a record that names one must name this store's.
     */
    private void checkSource(NativeFirstKeyRecord record) { if (record.trustedSource() != null) NativeFirstKeyRecord.require(trustedSource.equals(record.trustedSource())); }
    private Snapshot replace(Snapshot original, NativeFirstKeyRecord replacement) throws Unavailable { byte[] clear = null, next = null, match = null, current = null;
        // match is a clone so the finally wipe cannot clear original.raw; create is true only for
        // the first write to an empty store.
        try { checkSource(replacement); clear = replacement.encode(); next = seal(clear, original.record == null); match = original.raw == null ? null : original.raw.clone();
            // Reading back and requiring the exact new bytes catches a store that reports success
            // but holds something else; the new snapshot clones current before it is wiped.
            if (!records.compareAndReplace(match, next)) throw new Unavailable(); current = records.read(); if (!Arrays.equals(next, current)) throw new Unavailable();
            return new Snapshot(this, replacement, current); } catch (Exception exception) { throw new Unavailable(); }
        finally { NativeFirstKeyRecord.wipe(clear); NativeFirstKeyRecord.wipe(next); NativeFirstKeyRecord.wipe(match); NativeFirstKeyRecord.wipe(current); } }
    private byte[] seal(byte[] clear, boolean create) throws Exception { javax.crypto.SecretKey key = keys.key(create); NativeFirstKeyRecord.require(key != null);
        // Cipher.init in encrypt mode picks a fresh random IV for each seal, which must be the
        // 12-byte GCM size.
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding"); cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key); byte[] iv = cipher.getIV(), ciphertext = null;
        // Output layout is prefix, IV, then ciphertext with its 16-byte tag, so a 100-byte record
        // seals to 5 + 12 + 116 = 133 bytes.
        try { NativeFirstKeyRecord.require(iv != null && iv.length == 12); cipher.updateAAD(aad); ciphertext = cipher.doFinal(clear); byte[] output = new byte[MAGIC.length + iv.length + ciphertext.length]; NativeFirstKeyRecord.require(output.length <= MAX_ENCRYPTED);
            System.arraycopy(MAGIC, 0, output, 0, MAGIC.length); System.arraycopy(iv, 0, output, MAGIC.length, iv.length); System.arraycopy(ciphertext, 0, output, MAGIC.length + iv.length, ciphertext.length); return output; }
        finally { NativeFirstKeyRecord.wipe(iv); NativeFirstKeyRecord.wipe(ciphertext); } }
    private byte[] open(byte[] encrypted) throws Exception { NativeFirstKeyRecord.require(encrypted.length >= MAGIC.length + 12 + 16 && encrypted.length <= MAX_ENCRYPTED);
        // Length bounds and the prefix are checked before any key lookup, so short or foreign data
        // fails without a decrypt attempt.
        for (int i = 0; i < MAGIC.length; i++) NativeFirstKeyRecord.require(encrypted[i] == MAGIC[i]); javax.crypto.SecretKey key = keys.key(false); NativeFirstKeyRecord.require(key != null);
        // The IV is read in place from bytes 5 to 16 with a 128-bit tag; doFinal throws if the
        // ciphertext or aad was altered.
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding"); cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key,
            new javax.crypto.spec.GCMParameterSpec(128, encrypted, MAGIC.length, 12)); cipher.updateAAD(aad);
        return cipher.doFinal(encrypted, MAGIC.length + 12, encrypted.length - MAGIC.length - 12); }
    /**
     * Draws 32 bytes from SecureRandom, checks them with nonzero and returns their rawUrl form,
     * wiping the bytes in every case.
     */
    private static String randomKey() { byte[] value = new byte[32]; try { new java.security.SecureRandom().nextBytes(value); NativeFirstKeyRecord.nonzero(value, value.length); return NativeFirstKeyRecord.rawUrl(value); } finally { NativeFirstKeyRecord.wipe(value); } }
}
