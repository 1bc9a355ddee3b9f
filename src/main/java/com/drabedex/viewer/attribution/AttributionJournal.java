/*
 * Stores one JSON document, holding a version, a commands array of at most 32 entries and a
 * navigation field, as an AES-GCM sealed file in the no-backup directory. read() and save() run
 * under a process-wide mutex plus a lock on a separate lock file. read() records the raw bytes it
 * saw, and save() writes only if the file still holds exactly those bytes, so each save must
 * follow a read and another writer is detected. Writes go through AtomicFile and are read back and
 * compared. A leftover .new or .bak file makes every read and save fail.
 */
package com.drabedex.viewer.attribution;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.AtomicFile;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.drabedex.viewer.data.GuestIdentityProtocol;
import com.drabedex.viewer.security.GuestIdentityJournal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class AttributionJournal {
    /**
     * The mutex serializes threads within this process, and the FileLock excludes other processes
     * holding the same lock file.
     */
    private static final Object MUTEX = new Object();
    private final File file;
    private final File lock;
    /**
     * The package name is part of the GCM associated data, so decryption succeeds only with the
     * same value.
     */
    private final byte[] aad;
    /**
     * Raw file content seen by the last read or save, or null when the file was absent; save()
     * compares against it.
     */
    private byte[] original;

    AttributionJournal(Context application) {
        file = new File(application.getNoBackupFilesDir(), "viewer_mmp_binding_v1.enc");
        lock = new File(application.getNoBackupFilesDir(), "viewer_mmp_binding_v1.lock");
        aad = ("drabeDex:mmp-journal:v1:" + application.getPackageName())
                .getBytes(StandardCharsets.UTF_8);
    }

    JsonObject read() throws Exception {
        GuestIdentityJournal.worker();
        synchronized (MUTEX) {
            try (RandomAccessFile handle = locked();
                 FileLock ignored = handle.getChannel().lock()) {
                original = raw();
                // A missing file yields an empty document: version 1, no commands and a null
                // navigation.
                return original == null
                        ? GuestIdentityProtocol.object("version", 1, "commands",
                                new JsonArray(), "navigation", null)
                        : decode(original);
            }
        }
    }

    void save(JsonObject value) throws Exception {
        GuestIdentityJournal.worker();
        synchronized (MUTEX) {
            try (RandomAccessFile handle = locked();
                 FileLock ignored = handle.getChannel().lock()) {
                // Arrays.equals treats two nulls as equal, so a first save after reading a missing
                // file passes only if the file is still missing.
                if (!Arrays.equals(original, raw())) {
                    throw new IOException("Original promotion journal changed");
                }
                byte[] plain = GuestIdentityProtocol.canonical(value);
                // The plaintext limit is 131072 bytes. The 131200-byte read bound in raw() leaves
                // room for the 16-byte header and IV and the 16-byte tag.
                if (plain.length > 131072) {
                    throw new IOException("Promotion originals retained; journal full");
                }
                byte[] sealed = encode(plain);
                AtomicFile atomicFile = new AtomicFile(file);
                FileOutputStream out = null;
                try {
                    out = atomicFile.startWrite();
                    out.write(sealed);
                    // Forces the bytes to disk before finishWrite replaces the file.
                    out.getFD().sync();
                    atomicFile.finishWrite(out);
                    // Setting out to null marks success, so the finally block does not call
                    // failWrite.
                    out = null;
                } finally {
                    if (out != null) {
                        atomicFile.failWrite(out);
                    }
                    // The plaintext copy is zeroed whether or not the write succeeded.
                    Arrays.fill(plain, (byte) 0);
                }
                // The read-back sets original for the next save and confirms the stored bytes
                // equal what was written.
                original = raw();
                if (!Arrays.equals(original, sealed)) {
                    throw new IOException("Promotion journal readback");
                }
            }
        }
    }

    private RandomAccessFile locked() throws Exception {
        // Checks every path AtomicFile may use, plus the lock file, before opening. The lock file
        // is checked again after opening, since opening may have created it.
        checkPrivateFile(file);
        checkPrivateFile(new File(file + ".new"));
        checkPrivateFile(new File(file + ".bak"));
        checkPrivateFile(lock);
        RandomAccessFile lockFile = new RandomAccessFile(lock, "rw");
        try {
            checkPrivateFile(lock);
            return lockFile;
        } catch (Exception e) {
            lockFile.close();
            throw e;
        }
    }

    // Rejects anything but a missing path or a regular file with a single link.
    private static void checkPrivateFile(File target) throws Exception {
        try {
            StructStat stat = Os.lstat(target.getPath());
            // lstat does not follow links, so a symbolic link fails S_ISREG, and a hard-linked
            // file fails the link count of one.
            if (!OsConstants.S_ISREG(stat.st_mode) || stat.st_nlink != 1) {
                throw new IOException("Promotion private file shape");
            }
        } catch (ErrnoException e) {
            // Only a missing path is accepted; any other errno propagates.
            if (e.errno != OsConstants.ENOENT) {
                throw e;
            }
        }
    }

    private byte[] raw() throws Exception {
        // A .bak or .new file is left by an unfinished AtomicFile write. It is refused here rather
        // than recovered.
        if (new File(file + ".bak").exists() || new File(file + ".new").exists()) {
            throw new IOException("Original promotion journal requires recovery");
        }
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file);
             ByteArrayOutputStream b = new ByteArrayOutputStream()) {
            byte[] block = new byte[4096];
            int n;
            while ((n = in.read(block)) != -1) {
                // Bounds the sealed file at 131200 bytes.
                if (b.size() + n > 131200) {
                    throw new IOException("Promotion file bound");
                }
                b.write(block, 0, n);
            }
            return b.toByteArray();
        }
    }

    private SecretKey key(boolean create) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        String alias = "drabedex.viewer.mmp_binding.storage.v1";
        // decode() passes create=false, so a missing key fails instead of generating a new key
        // that could not open the existing file.
        Key k = keyStore.getKey(alias, null);
        if (k == null && create) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            k = generator.generateKey();
        }
        // Covers a missing key when create is false, as well as an entry of another key type.
        if (!(k instanceof SecretKey)) {
            throw new GeneralSecurityException("Original promotion key absent");
        }
        return (SecretKey) k;
    }

    // Layout: "MMP" magic, version byte, 12-byte IV, GCM ciphertext.
    private byte[] encode(byte[] plain) throws Exception {
        // No IV is supplied, so the keystore cipher generates one; encode() stores it right after
        // the 4-byte header.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        cipher.updateAAD(aad);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {'M', 'M', 'P', 1});
        out.write(cipher.getIV());
        out.write(cipher.doFinal(plain));
        return out.toByteArray();
    }

    private JsonObject decode(byte[] raw) throws Exception {
        // The minimum of 32 bytes is the 4-byte header, the 12-byte IV and the 16-byte tag.
        if (raw.length < 32 || raw[0] != 'M' || raw[1] != 'M' || raw[2] != 'P' || raw[3] != 1) {
            throw new IOException("Promotion original unavailable");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 12 bytes at offsets 4..15 and a 128-bit tag match the layout encode() writes.
        cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128,
                Arrays.copyOfRange(raw, 4, 16)));
        cipher.updateAAD(aad);
        byte[] plain = cipher.doFinal(Arrays.copyOfRange(raw, 16, raw.length));
        try {
            JsonObject json = GuestIdentityProtocol.parse(plain);
            GuestIdentityProtocol.exact(json, "version", "commands", "navigation");
            // Beyond the exact key set, version must be 1 and commands must be an array of at most
            // 32 entries.
            if (GuestIdentityProtocol.uint(json, "version") != 1
                    || !json.get("commands").isJsonArray()
                    || json.getAsJsonArray("commands").size() > 32) {
                throw new IOException("Promotion journal shape");
            }
            return json;
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }
}
