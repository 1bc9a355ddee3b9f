/*
 * Keeps one encrypted record for each account and route pair in the app's no-backup directory,
 * tracking a deletion attempt from PREPARED to COMPLETE_MAY_HAVE_SENT, or deleting it when the
 * attempt is abandoned or rejected. Each operation runs inside locked: it reads the current record
 * with readLocked, checks that the state change is allowed, and then writes with writeLocked or
 * deletes the file. Records are sealed with AES-GCM under an Android Keystore key. The
 * authenticated data ties each record to the package name and the account/route hash, so a file
 * moved onto another binding fails to decrypt.
 */
package com.drabedex.viewer.accountdeletion;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.system.Os;
import android.util.AtomicFile;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class AccountDeletionProofJournal {
    /**
     * One Keystore alias shared by every instance, so records for all accounts are sealed with the
     * same key.
     */
    private static final String ALIAS = "drabedex.viewer.deletion.proof.v1";
    /**
     * Static so every instance in the process shares it; an overlapping FileLock request from the
     * same JVM throws, so threads must queue on this monitor before taking the file lock.
     */
    private static final Object LOCK = new Object();
    private final File dir;
    private final File file;
    /**
     * Authenticated data that every seal and open must repeat byte for byte.
     */
    private final byte[] aad;

    /**
     * Throws IllegalArgumentException when routeHash is null or empty, or when authAccount is not
     * 1 to 128 letters, digits, underscores or hyphens; only a hash of the pair appears in the
     * file name.
     */
    AccountDeletionProofJournal(Context context, String authAccount, String routeHash) throws Exception {
        Context app = context.getApplicationContext();
        // Falls back to the given context when getApplicationContext returns null.
        if (app == null) app = context;
        if (authAccount == null || !authAccount.matches("[A-Za-z0-9_-]{1,128}") || routeHash == null || routeHash.isEmpty())
            throw new IllegalArgumentException();
        dir = app.getNoBackupFilesDir();
        if (dir == null) throw new IllegalStateException();
        // The account pattern allows no newline, so the separator splits the pair one way only:
        // "a" plus "\nb" can't collide with any other account and route.
        String binding = hash(authAccount + "\n" + routeHash);
        file = new File(dir, "deletion-proof-" + binding + ".enc");
        aad = ("drabeDex:deletion-proof:v1:" + app.getPackageName() + ":" + binding).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * With create false, a missing key ends in IllegalStateException, because a null Key fails the
     * instanceof check; reads pass false so a lost key fails instead of making a new key that
     * can't open the old file.
     */
    private SecretKey key(boolean create) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        Key existing = ks.getKey(ALIAS, null);
        if (existing == null && create) {
            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            // Randomized encryption makes the Keystore pick the IV, which is why the encrypt init
            // passes none and writeLocked reads getIV afterwards.
            generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build());
            existing = generator.generateKey();
        }
        if (!(existing instanceof SecretKey)) throw new IllegalStateException();
        return (SecretKey) existing;
    }

    /**
     * Returns null only when none of the base, .bak and .new files exist; otherwise AtomicFile
     * chooses what to read, and any bad content throws.
     */
    private JsonObject readLocked() throws Exception {
        AtomicFile atomic = new AtomicFile(file);
        if (!file.exists() && !new File(file + ".bak").exists() && !new File(file + ".new").exists()) return null;
        final byte[] encrypted;
        try (InputStream in = atomic.openRead(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[512];
            for (int length; (length = in.read(buffer)) != -1; ) {
                // Caps input at 4096 bytes; one more byte throws before it is buffered.
                if (out.size() + length > 4096) throw new IllegalStateException();
                out.write(buffer, 0, length);
            }
            encrypted = out.toByteArray();
        }
        // The layout is version byte 1, a 12-byte nonce, then ciphertext with a 16-byte tag, so 1
        // + 12 + 16 = 29 bytes is the size for an empty plaintext.
        if (encrypted.length < 29 || encrypted[0] != 1) throw new IllegalStateException();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, Arrays.copyOfRange(encrypted, 1, 13)));
        // A record sealed under other authenticated data fails the GCM tag check in doFinal and
        // throws.
        cipher.updateAAD(aad);
        byte[] plain = cipher.doFinal(encrypted, 13, encrypted.length - 13);
        try {
            return JsonParser.parseString(new String(plain, StandardCharsets.UTF_8)).getAsJsonObject();
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * Writes the same layout readLocked expects: version byte, nonce, then ciphertext with tag.
     */
    private void writeLocked(JsonObject value) throws Exception {
        byte[] plain = value.toString().getBytes(StandardCharsets.UTF_8);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(true));
            cipher.updateAAD(aad);
            byte[] encrypted = cipher.doFinal(plain);
            byte[] nonce = cipher.getIV();
            // The reader takes the nonce from offsets 1 to 13, so any other IV length would make
            // the file unreadable.
            if (nonce.length != 12) throw new IllegalStateException();
            AtomicFile atomic = new AtomicFile(file);
            FileOutputStream out = null;
            try {
                out = atomic.startWrite();
                // Limits the temporary file to owner read and write before any bytes go in.
                Os.fchmod(out.getFD(), 0600);
                out.write(1);
                out.write(nonce);
                out.write(encrypted);
                out.getFD().sync();
                atomic.finishWrite(out);
            } catch (Throwable failure) {
                // failWrite discards the partial file, so the previous record stays in place; the
                // original failure is rethrown.
                if (out != null) atomic.failWrite(out);
                throw failure;
            } finally {
                Arrays.fill(encrypted, (byte) 0);
            }
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * Runs one operation under both the process-wide monitor and an OS lock on a single lock file,
     * so operations for different accounts also run one at a time.
     */
    private <T> T locked(Operation<T> operation) throws Exception {
        synchronized (LOCK) {
            try (RandomAccessFile raw = new RandomAccessFile(new File(dir, "deletion-proof.lock"), "rw");
                 FileLock lock = raw.getChannel().lock()) {
                return operation.run();
            }
        }
    }

    /**
     * 32 random bytes give 43 URL-safe characters without padding, the length the patterns in
     * recovery check.
     */
    private static String random() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * SHA-256 gives 32 bytes, so this is also 43 URL-safe characters, short enough for a file
     * name.
     */
    private static String hash(String value) throws Exception {
        return Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8)), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Allowed when there is no record or the record is still PREPARED; a repeat call replaces the
     * instance id and secret, so an earlier prepared object no longer matches in markComplete. Any
     * other state throws.
     */
    JsonObject prepare(String authAccount) throws Exception {
        return locked(() -> {
            JsonObject current = readLocked();
            if (current != null && !"PREPARED".equals(AccountDeletionClient.string(current, "state")))
                throw new AccountDeletionClient.Failure(true, true);
            JsonObject record = new JsonObject();
            record.addProperty("state", "PREPARED");
            record.addProperty("email_hash", hash(authAccount));
            record.addProperty("client_instance_id", "CI_" + random());
            record.addProperty("recovery_secret", random());
            // Left empty until markComplete stores the attempt id returned for this instance.
            record.addProperty("attempt_id", "");
            writeLocked(record);
            return record;
        });
    }

    /**
     * Only a PREPARED record whose client_instance_id equals the given prepared record's may
     * advance, and only with an attempt id of "ADR-" followed by 43 URL-safe characters.
     */
    void markComplete(JsonObject prepared, String attemptID) throws Exception {
        locked(() -> {
            JsonObject current = readLocked();
            if (current == null || !"PREPARED".equals(AccountDeletionClient.string(current, "state"))
                    || !AccountDeletionClient.string(current, "client_instance_id").equals(
                    AccountDeletionClient.string(prepared, "client_instance_id"))
                    || !attemptID.matches("ADR-[A-Za-z0-9_-]{43}")) throw new IllegalStateException();
            current.addProperty("attempt_id", attemptID);
            current.addProperty("state", "COMPLETE_MAY_HAVE_SENT");
            writeLocked(current);
            return null;
        });
    }

    /**
     * Deletes the record in any state once the account hash matches; a missing record or another
     * account's record throws instead.
     */
    void abandon(String authAccount) throws Exception {
        locked(() -> {
            JsonObject current = readLocked();
            if (current == null || !hash(authAccount).equals(AccountDeletionClient.string(current, "email_hash")))
                throw new AccountDeletionClient.Failure(false);
            // AtomicFile.delete also removes the backup file, so readLocked returns null
            // afterwards.
            new AtomicFile(file).delete();
            return null;
        });
    }

    /**
     * Deletes only a completed record whose stored attempt id equals the given one.
     */
    void rejected(String attemptID) throws Exception {
        locked(() -> {
            JsonObject current = readLocked();
            if (current == null || !"COMPLETE_MAY_HAVE_SENT".equals(AccountDeletionClient.string(current, "state"))
                    || !attemptID.equals(AccountDeletionClient.string(current, "attempt_id")))
                throw new IllegalStateException();
            new AtomicFile(file).delete();
            return null;
        });
    }

    /**
     * Returns the whole record, recovery secret included, only when it is complete, belongs to
     * this account, and each id has the shape prepare and markComplete produce.
     */
    JsonObject recovery(String authAccount) throws Exception {
        return locked(() -> {
            JsonObject current = readLocked();
            if (current == null || !"COMPLETE_MAY_HAVE_SENT".equals(AccountDeletionClient.string(current, "state"))
                    || !hash(authAccount).equals(AccountDeletionClient.string(current, "email_hash"))
                    || !AccountDeletionClient.string(current, "attempt_id")
                    .matches("ADR-[A-Za-z0-9_-]{43}")
                    || !AccountDeletionClient.string(current, "client_instance_id")
                    .matches("CI_[A-Za-z0-9_-]{43}")
                    || !AccountDeletionClient.string(current, "recovery_secret")
                    .matches("[A-Za-z0-9_-]{43}"))
                throw new AccountDeletionClient.Failure(false);
            return current;
        });
    }

    /**
     * Like Callable, but lets the body throw checked exceptions through locked.
     */
    private interface Operation<T> { T run() throws Exception; }
}
