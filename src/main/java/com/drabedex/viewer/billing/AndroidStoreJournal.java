package com.drabedex.viewer.billing;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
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

public final class AndroidStoreJournal {
    private static final byte[] MAGIC = {(byte) 'V', (byte) 'S', (byte) 'J', (byte) 1};
    private static final Object LOCK = new Object();

    private AndroidStoreJournal() {}

    public static ViewerStoreJournal open(Context context) {
        if (context == null) throw new IllegalArgumentException("Missing journal context");
        Context app = context.getApplicationContext();
        return new ViewerStoreJournal(new Records(app.getNoBackupFilesDir(), app.getPackageName()));
    }

    private static final class Records implements ViewerStoreJournal.Store {
        final File dir, file, lock;
        final byte[] aad;
        final String alias;

        Records(File d, String namespace) {
            dir = d;
            file = new File(d, "viewer-store-v1");
            lock = new File(d, "viewer-store-v1.lock");
            aad = (namespace + "\u0000viewer-store:v1").getBytes(StandardCharsets.UTF_8);
            alias = namespace + ".viewer-store.v1";
        }

        SecretKey key(boolean create) throws Exception {
            KeyStore s = KeyStore.getInstance("AndroidKeyStore");
            s.load(null);
            Key current = s.getKey(alias, null);
            if (current instanceof SecretKey) return (SecretKey) current;
            if (current != null || !create) throw new GeneralSecurityException("Store key unavailable");
            KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            g.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true).setUserAuthenticationRequired(false).build());
            return g.generateKey();
        }

        @Override
        public <T> T transaction(ViewerStoreJournal.Transaction<T> body) throws Exception {
            synchronized (LOCK) {
                if (dir == null || !OsConstants.S_ISDIR(Os.lstat(dir.getAbsolutePath()).st_mode)) throw new IOException("Store storage unavailable");
                regular(lock);
                try (RandomAccessFile raf = new RandomAccessFile(lock, "rw");
                     FileLock held = raf.getChannel().lock()) {
                    Os.chmod(lock.getAbsolutePath(), 0600);
                    return body.run(new ViewerStoreJournal.Access() {
                        @Override
                        public byte[] read() throws Exception {
                            boolean primary = regular(file);
                            boolean backup = regular(new File(file + ".bak"));
                            boolean intent = regular(new File(file + ".new"));
                            if (!primary && !backup && !intent) return null;
                            ByteArrayOutputStream raw = new ByteArrayOutputStream();
                            try (InputStream input = new AtomicFile(file).openRead()) {
                                byte[] b = new byte[2048]; int n;
                                while ((n = input.read(b)) != -1) {
                                    if (raw.size() + n > 65568) throw new IOException("Store storage unavailable");
                                    raw.write(b, 0, n);
                                }
                            }
                            return decrypt(raw.toByteArray(), key(false), aad);
                        }

                        @Override
                        public void replace(byte[] plain) throws Exception {
                            if (plain == null || plain.length > 65536) throw new IOException("Store storage unavailable");
                            byte[] raw = encrypt(plain, key(true), aad);
                            AtomicFile atomic = new AtomicFile(file);
                            FileOutputStream out = null;
                            try {
                                out = atomic.startWrite();
                                Os.fchmod(out.getFD(), 0600);
                                out.write(raw);
                                out.getFD().sync();
                                atomic.finishWrite(out);
                                out = null;
                            } finally {
                                if (out != null) atomic.failWrite(out);
                                Arrays.fill(raw, (byte) 0);
                            }
                        }
                    });
                }
            }
        }

        static boolean regular(File f) throws Exception {
            try {
                StructStat s = Os.lstat(f.getAbsolutePath());
                if (!OsConstants.S_ISREG(s.st_mode)) throw new IOException("Store storage unavailable");
                return true;
            } catch (ErrnoException e) {
                if (e.errno == OsConstants.ENOENT) return false;
                throw e;
            }
        }

    }

    // Layout: MAGIC (4 bytes) | IV (12 bytes) | ciphertext with GCM tag
    static byte[] encrypt(byte[] plain, SecretKey key, byte[] aad) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key); c.updateAAD(aad);
        byte[] iv = c.getIV(); if (iv.length != 12) throw new IOException("Store storage unavailable");
        byte[] body = c.doFinal(plain);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(MAGIC); out.write(iv); out.write(body); return out.toByteArray();
    }

    static byte[] decrypt(byte[] raw, SecretKey key, byte[] aad) throws Exception {
        if (raw.length < 32 || raw.length > 65568 || !Arrays.equals(MAGIC, Arrays.copyOf(raw, 4))) throw new IOException("Store storage unavailable");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, raw, 4, 12)); c.updateAAD(aad);
        return c.doFinal(raw, 16, raw.length - 16);
    }
}
