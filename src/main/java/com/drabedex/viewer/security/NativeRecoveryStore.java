/*
 * Keeps one recovery record encrypted with AES-GCM and guards writes with compare-and-replace.
 * capture reads the stored envelope (magic, 12-byte IV, ciphertext with tag), decrypts it with the
 * stored additional data, decodes it and checks its source. It returns a Snapshot that holds the
 * raw envelope bytes. replace accepts that Snapshot only while the stored bytes still equal it,
 * encrypts under a fresh IV, swaps the bytes and re-reads to confirm. All three entry points
 * synchronize on the store.
 */
package com.drabedex.viewer.security;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class NativeRecoveryStore {
    /**
     * The header is four letters followed by format byte 1.
     */
    private static final byte[] MAGIC = { 'V', 'D', 'R', 'E', 1 };
    private final NativeFirstKeyStore.RecordStore records;
    private final NativeFirstKeyStore.KeyProvider keys;
    private final byte[] aad;
    private final String source;

    NativeRecoveryStore(NativeFirstKeyStore.RecordStore records,
            NativeFirstKeyStore.KeyProvider keys, byte[] aad, String source) {
        NativeAuthWire.check(records != null && keys != null && aad != null
            && aad.length > 0 && aad.length <= 512);
        NativeAuthWire.label(source, 512);
        this.records = records; this.keys = keys; this.aad = aad.clone(); this.source = source;
    }

    synchronized Snapshot capture() throws Exception {
        byte[] envelope = null, clear = null;
        try {
            envelope = records.read();
            if (envelope == null) return new Snapshot(this, null, null);
            // The minimum is above 5 + 28 bytes (12-byte IV plus 16-byte tag); the maximum adds
            // 128 bytes of room over the 262,144-byte plaintext limit.
            NativeAuthWire.check(envelope.length > MAGIC.length + 28
                && envelope.length <= 262_272
                && Arrays.equals(MAGIC, Arrays.copyOf(envelope, MAGIC.length)));
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // Reads always pass false; replace passes true only when the expected snapshot held no
            // record.
            c.init(Cipher.DECRYPT_MODE, keys.key(false), new GCMParameterSpec(128,
                Arrays.copyOfRange(envelope, MAGIC.length, MAGIC.length + 12)));
            c.updateAAD(aad);
            clear = c.doFinal(envelope, MAGIC.length + 12,
                envelope.length - MAGIC.length - 12);
            NativeRecoveryRecord r = NativeRecoveryRecord.decode(clear);
            checkSource(r);
            return new Snapshot(this, r, envelope);
        } finally {
            // Wiping is allowed because Snapshot keeps its own clone of the envelope.
            wipe(envelope); wipe(clear);
        }
    }

    synchronized boolean isCurrent(Snapshot snapshot) throws Exception {
        // A snapshot made by another store never counts as current.
        if (snapshot == null || snapshot.owner != this) return false;
        byte[] current = records.read();
        try { return Arrays.equals(snapshot.raw, current); }
        finally { wipe(current); }
    }

    synchronized Snapshot replace(Snapshot expected, NativeRecoveryRecord next)
            throws Exception {
        NativeAuthWire.check(isCurrent(expected) && next != null);
        checkSource(next);
        byte[] clear = null, envelope = null, current = null;
        try {
            clear = next.encode();
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            SecretKey key = keys.key(expected.record == null);
            c.init(Cipher.ENCRYPT_MODE, key); c.updateAAD(aad);
            // The IV comes from the cipher at init rather than from the caller, and its 12-byte
            // length is checked below.
            byte[] iv = c.getIV();
            byte[] ciphertext = c.doFinal(clear);
            NativeAuthWire.check(iv.length == 12);
            envelope = new byte[MAGIC.length + iv.length + ciphertext.length];
            System.arraycopy(MAGIC, 0, envelope, 0, MAGIC.length);
            System.arraycopy(iv, 0, envelope, MAGIC.length, iv.length);
            System.arraycopy(ciphertext, 0, envelope, MAGIC.length + iv.length,
                ciphertext.length);
            wipe(ciphertext);
            NativeAuthWire.check(records.compareAndReplace(expected.raw, envelope));
            // The re-read catches a swap that reported success but whose bytes are not what was
            // written.
            current = records.read();
            NativeAuthWire.check(Arrays.equals(current, envelope));
            // Snapshot clones current before the finally block wipes it.
            return new Snapshot(this, next, current);
        } finally {
            wipe(clear); wipe(envelope); wipe(current);
        }
    }

    private void checkSource(NativeRecoveryRecord r) {
        // An empty source passes, since records made by begin carry none until a later change sets
        // it.
        if (!r.get("source").isEmpty())
            NativeAuthWire.check(source.equals(r.get("source")));
    }
    private static void wipe(byte[] b) { if (b != null) Arrays.fill(b, (byte) 0); }

    static final class Snapshot {
        private final NativeRecoveryStore owner;
        final NativeRecoveryRecord record;
        private final byte[] raw;
        private Snapshot(NativeRecoveryStore owner, NativeRecoveryRecord record,
                byte[] raw) {
            this.owner = owner; this.record = record;
            // Cloning keeps the snapshot intact when callers wipe their own arrays.
            this.raw = raw == null ? null : raw.clone();
        }
        @Override public String toString() { return "NativeRecoverySnapshot[redacted]"; }
    }
}
