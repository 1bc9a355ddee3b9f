/*
 * Keeps one registration's progress on disk as a JSON record sealed with AES-GCM, using a key held
 * in the Android Keystore. The file, its lock file and the key alias are all derived from the
 * origin and the package name, so each origin has its own slot. State is an immutable snapshot:
 * step and retry return a new State, and write persists it. read and write take no lock
 * themselves, so callers wrap a read-modify-write sequence in locked. write always reads the file
 * back and compares every field, so a record that cannot be decrypted and validated is never
 * silently accepted.
 */
package com.drabedex.viewer.publicregistration;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class RegistrationJournal {
    /**
     * Immutable snapshot of one registration. read only accepts a phase of ISSUE, CHALLENGE or
     * COMPLETE, and accepts a null challenge only in ISSUE. locale and digest are null exactly
     * when the record is version 1.
     */
    static final class State {
        final String installation;
        final String issue;
        final String complete;
        final String phase;
        final String challenge;
        final String locale;
        final String digest;

        State(String installation, String issue, String complete,
                String phase, String challenge, String locale, String digest) {
            this.installation = installation;
            this.issue = issue;
            this.complete = complete;
            this.phase = phase;
            this.challenge = challenge;
            this.locale = locale;
            this.digest = digest;
        }

        /**
         * Keeps the installation, issue, complete, locale and digest values and replaces only the
         * phase and the challenge.
         */
        State step(String phase, String challenge) {
            return new State(installation, issue, complete, phase, challenge, locale, digest);
        }

        /**
         * Draws a fresh complete value (64 lowercase hex characters from RegistrationWire.random)
         * and returns to CHALLENGE with the current challenge kept, so the secret is never reused.
         */
        State retry() {
            return new State(installation, issue, RegistrationWire.random(),
                "CHALLENGE", challenge, locale, digest);
        }

        /**
         * Redacted so that logging or string-concatenating a State never exposes its secret
         * fields.
         */
        @Override
        public String toString() {
            return "PublicRegistrationJournal[redacted]";
        }
    }

    /**
     * Static, so it is shared by every instance in the process. A FileLock is held per process,
     * and a second tryLock from the same process throws instead of returning null, so threads must
     * be serialized here before they reach the file lock.
     */
    private static final Object LOCK = new Object();

    private final File directory;
    private final File file;
    private final File lockFile;
    private final String alias;
    private final String origin;

    /**
     * The name digest hashes the origin, a NUL and the package name, so a pair such as "ab"+"c"
     * cannot collide with "a"+"bc". The final require checks that both derived names resolve
     * directly inside the canonical no-backup directory.
     */
    RegistrationJournal(Context context, String origin) throws Exception {
        this.origin = origin;
        directory = context.getNoBackupFilesDir().getCanonicalFile();
        RegistrationWire.require(directory.isDirectory());
        String digest = RegistrationWire.sha(origin + '\0' + context.getPackageName());
        file = new File(directory, "public_registration_" + digest + ".enc");
        lockFile = new File(directory, "public_registration_" + digest + ".lock");
        alias = "drabedex.public-registration." + digest;
        RegistrationWire.require(file.getCanonicalFile().getParentFile().equals(directory)
            && lockFile.getCanonicalFile().getParentFile().equals(directory));
    }

    interface Work<T> {
        T run() throws Exception;
    }

    <T> T locked(Work<T> work) throws Exception {
        synchronized (LOCK) {
            try (RandomAccessFile access = new RandomAccessFile(lockFile, "rw");
                 FileLock lock = access.getChannel().tryLock()) {
                RegistrationWire.require(lock != null);
                return work.run();
            }
        }
    }

    /**
     * read passes create=false, so it never creates a key; a missing alias then makes require
     * throw. Randomized encryption means the keystore chooses each IV itself, which is why write
     * stores cipher.getIV().
     */
    private SecretKey key(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(alias)) {
            RegistrationWire.require(create);
            KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(alias, null);
    }

    State read() throws Exception {
        RegistrationWire.require(file.getCanonicalFile().getParentFile().equals(directory));
        AtomicFile atomic = new AtomicFile(file);
        // Returns null only when neither the file nor AtomicFile's ".bak" backup exists; readFully
        // recovers from the backup when a write was interrupted.
        if (!file.exists() && !new File(file.getPath() + ".bak").exists()) return null;
        byte[] sealed = atomic.readFully();
        byte[] plain = null;
        try {
            // The layout is a 12-byte IV followed by the ciphertext and a 16-byte (128-bit) tag,
            // so 28 bytes or fewer cannot carry any plaintext. The 8192-byte cap bounds the read.
            RegistrationWire.require(sealed.length > 28 && sealed.length <= 8192);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128,
                Arrays.copyOfRange(sealed, 0, 12)));
            // The origin is bound as associated data, so a file sealed for a different origin
            // fails tag verification.
            cipher.updateAAD(origin.getBytes(StandardCharsets.UTF_8));
            plain = cipher.doFinal(sealed, 12, sealed.length - 12);
            Map<String, Object> value = RegistrationWire.parse(plain);
            // object requires exactly the listed keys. A version 1 record therefore must lack
            // locale and digest, and a version 2 record must have both.
            boolean legacy = RegistrationWire.integer(value.get("version"), 1, 2) == 1;
            value = RegistrationWire.object(value, legacy
                ? "version,origin,installation,issue,complete,phase,challenge"
                : "version,origin,installation,issue,complete,phase,challenge,locale,digest");
            // For version 2, locale must be one of the four listed tags and digest must be 64 hex
            // characters. The last clause lets only ISSUE carry a null challenge.
            RegistrationWire.require((legacy || java.util.Arrays.asList("en-US", "zh-CN", "es", "pt-BR").contains(value.get("locale")) && RegistrationWire.digest(value.get("digest")))
                && origin.equals(value.get("origin"))
                && RegistrationWire.secret(value.get("installation"))
                && RegistrationWire.secret(value.get("issue"))
                && RegistrationWire.secret(value.get("complete"))
                && java.util.Arrays.asList("ISSUE", "CHALLENGE", "COMPLETE").contains(value.get("phase"))
                && (value.get("challenge") == null || RegistrationWire.id(value.get("challenge")))
                && ("ISSUE".equals(value.get("phase")) || value.get("challenge") != null));
            return new State((String) value.get("installation"), (String) value.get("issue"),
                (String) value.get("complete"), (String) value.get("phase"),
                (String) value.get("challenge"), legacy ? null : (String) value.get("locale"),
                legacy ? null : (String) value.get("digest"));
        } finally {
            // Wipes the decrypted and sealed buffers whether or not validation succeeded. The
            // strings copied into State are not wiped.
            if (plain != null) Arrays.fill(plain, (byte) 0);
            Arrays.fill(sealed, (byte) 0);
        }
    }

    void write(State value) throws Exception {
        AtomicFile atomic = new AtomicFile(file);
        // A null state means delete the record. Reading back afterwards confirms that both the
        // file and its backup are gone.
        if (value == null) {
            atomic.delete();
            RegistrationWire.require(read() == null);
            return;
        }
        // The version follows whether locale is null, which matches how read maps version 1 to
        // null locale and digest.
        JSONObject payload = new JSONObject()
            .put("version", value.locale == null ? 1 : 2)
            .put("origin", origin)
            .put("installation", value.installation)
            .put("issue", value.issue)
            .put("complete", value.complete)
            .put("phase", value.phase)
            .put("challenge", value.challenge == null ? JSONObject.NULL : value.challenge);
        if (value.locale != null) payload.put("locale", value.locale).put("digest", value.digest);
        byte[] plain = payload.toString().getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied here; the keystore generates a random IV for every encryption.
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        cipher.updateAAD(origin.getBytes(StandardCharsets.UTF_8));
        byte[] sealed = cipher.doFinal(plain);
        Arrays.fill(plain, (byte) 0);
        FileOutputStream output = null;
        try {
            // The data is fsynced before finishWrite commits it. If any step throws, output is
            // still non-null and failWrite discards the partial file, leaving the previous record
            // in place.
            output = atomic.startWrite();
            output.write(cipher.getIV());
            output.write(sealed);
            output.getFD().sync();
            atomic.finishWrite(output);
            output = null;
        } finally {
            if (output != null) atomic.failWrite(output);
            Arrays.fill(sealed, (byte) 0);
        }
        // Decrypts the committed file again and compares every field, so a write that cannot be
        // read back raises an exception.
        State readBack = read();
        RegistrationWire.require(readBack != null
            && value.installation.equals(readBack.installation) && value.issue.equals(readBack.issue)
            && value.complete.equals(readBack.complete) && value.phase.equals(readBack.phase)
            && Objects.equals(value.challenge, readBack.challenge)
            && Objects.equals(value.locale, readBack.locale)
            && Objects.equals(value.digest, readBack.digest));
    }
}
