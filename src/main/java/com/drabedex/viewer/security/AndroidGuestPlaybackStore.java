/*
 * Keeps one encrypted byte payload per scope in the app's no-backup directory, sealed with AES-GCM
 * under an Android Keystore key and updated only by compare-and-replace. open hashes the scope
 * into a digest that names the record file and the key alias and forms the associated data.
 * capture decrypts the record into a Snapshot, and replace writes revision + 1 only while the
 * caller's snapshot still matches disk. LockedAtomicRecord runs every file access under a
 * process-wide monitor plus an exclusive lock on a sibling lock file, and checks inode identity
 * and permissions around each step. An epoch counter, shared by all instances with equal
 * associated data in the process, marks snapshots stale in memory.
 */
package com.drabedex.viewer.security;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.AtomicFile;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.playback.ViewerPlaybackJournal;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;

public final class AndroidGuestPlaybackStore {
    private static final String KEYSTORE = "AndroidKeyStore";
    public static final int MAX_CLEAR = 256 * 1024;
    public static final int MAX_ENCRYPTED = 262272;
    private static final int O_CLOEXEC = Build.VERSION.SDK_INT >= 27 ? OsConstants.O_CLOEXEC : 0x80000;
    private static final Object PROCESS_LOCK = new Object();
    private static final Object KEY_LOCK = new Object();
    private static final byte[] MAGIC = new byte[] {'V', 'D', 'G', 'P', 1};
    /**
     * Keyed by the Base64 SHA-256 of the associated data, so every instance opened for the same
     * scope shares one counter.
     */
    private static final ConcurrentHashMap<String, AtomicLong> EPOCHS = new ConcurrentHashMap<>();
    /**
     * aad is bound into every GCM operation; epoch is this instance's entry from EPOCHS.
     */
    private final Records records; private final KeyProvider keys; private final byte[] aad; private final AtomicLong epoch;
    public AndroidGuestPlaybackStore(Records records, KeyProvider keys, byte[] aad) {
        // Associated data must be 1 to 512 bytes; it is cloned so later changes to the caller's
        // array cannot alter decryption.
        if (records == null || keys == null || aad == null || aad.length < 1 || aad.length > 512) throw new IllegalArgumentException("invalid Guest storage");
        this.records = records; this.keys = keys; this.aad = aad.clone();
        try {
            String id = Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(aad));
            // computeIfAbsent creates the counter once per namespace, so a second store over the
            // same scope sees epochs advanced by the first.
            epoch = EPOCHS.computeIfAbsent(id, ignored -> new AtomicLong());
        } catch (Exception cause) {
            throw new IllegalStateException("Guest storage namespace unavailable");
        }
    }
    /**
     * Returns a snapshot of disk as it is now: an absent record gives revision 0 with null raw and
     * payload, otherwise the decrypted revision and payload. Any failure, including a wrong key or
     * tag mismatch, surfaces only as Unavailable.
     */
    public Snapshot capture() throws Unavailable {
        byte[] raw = null, clear = null;
        try {
            synchronized (PROCESS_LOCK) {
                raw = records.read();
                if (raw == null) return new Snapshot(this, null, null, 0);
                // Record layout: magic, 12-byte IV, AES-GCM ciphertext of (revision, length, payload).
                if (raw.length < MAGIC.length + 12 + 16 + 12 || raw.length > MAX_ENCRYPTED) throw unavailable();
                ByteBuffer r = ByteBuffer.wrap(raw);
                byte[] magic = new byte[MAGIC.length]; r.get(magic);
                if (!Arrays.equals(magic, MAGIC)) throw unavailable();
                byte[] iv = new byte[12]; r.get(iv); byte[] ciphertext = new byte[r.remaining()]; r.get(ciphertext);
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                // key(false) never creates a key, so a record without its key is reported
                // unavailable and not overwritten.
                c.init(Cipher.DECRYPT_MODE, keys.key(false), new GCMParameterSpec(128, iv));
                c.updateAAD(aad); clear = c.doFinal(ciphertext);
                // The decrypted header is an 8-byte revision and a 4-byte payload length; the
                // length must match exactly what remains.
                ByteBuffer b = ByteBuffer.wrap(clear); long next = b.getLong(); int n = b.getInt();
                // A revision of zero is reserved for the empty state, so a stored record must
                // carry 1 or more; the payload plus the 12-byte header must fit in MAX_CLEAR.
                if (next <= 0 || n <= 0 || n > MAX_CLEAR - 12 || b.remaining() != n) throw unavailable();
                byte[] value = new byte[n]; b.get(value);
                // Snapshot clones raw and value, so the zeroing here and in the finally block
                // wipes only the local buffers.
                try { return new Snapshot(this, raw, value, next); } finally { Arrays.fill(value, (byte) 0); }
            }
        } catch (Exception cause) {
            throw new Unavailable();
        } finally {
            if (raw != null) Arrays.fill(raw, (byte) 0);
            if (clear != null) Arrays.fill(clear, (byte) 0);
        }
    }
    /**
     * Re-reads disk and compares epoch, revision and the exact sealed bytes; a snapshot from
     * another store instance is never current, even for the same scope.
     */
    public boolean isCurrent(Snapshot snapshot) throws Unavailable {
        if (snapshot == null || snapshot.owner != this) return false;
        synchronized (PROCESS_LOCK) {
            Snapshot current = capture();
            // The epoch check makes any snapshot taken before a replace in this process stale,
            // even if disk bytes happen to match.
            return snapshot.epoch == current.epoch
                    && current.revision == snapshot.revision
                    && Arrays.equals(current.raw, snapshot.raw);
        }
    }
    /**
     * Checks only the shared epoch without reading disk, so it misses changes made by another
     * process.
     */
    public boolean currentInMemory(Snapshot snapshot) {
        return snapshot != null && snapshot.owner == this
                && snapshot.epoch == epoch.get();
    }
    /**
     * Writes value as revision expected.revision + 1, provided expected is still current; the
     * returned snapshot is re-read from disk after the write. Every failure becomes Unavailable.
     */
    public Snapshot replace(Snapshot expected, byte[] value) throws Unavailable {
        byte[] clear = null, raw = null;
        try {
            synchronized (PROCESS_LOCK) {
                // Payload must be 1 to MAX_CLEAR - 12 bytes, i.e. 1 to 262132, so that the 12-byte
                // header plus payload fits MAX_CLEAR.
                if (expected == null || expected.owner != this || value == null
                        || value.length < 1
                        || value.length > MAX_CLEAR - 12
                        || expected.revision == Long.MAX_VALUE || !isCurrent(expected))
                    throw unavailable();
                // The epoch rises before the write, so earlier snapshots fail currentInMemory even
                // when the write itself then fails.
                if (epoch.get() == Long.MAX_VALUE) throw unavailable();
                epoch.incrementAndGet();
                clear = ByteBuffer.allocate(12 + value.length)
                        .putLong(expected.revision + 1).putInt(value.length)
                        .put(value).array();
                // A key may only be created when the expected state is empty (no record yet);
                // replacing an existing record requires the existing key.
                SecretKey key = keys.key(expected.raw == null);
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                // No IV is passed, so the cipher supplies a fresh one; the Keystore key requires
                // randomized encryption, and the check below insists on 12 bytes.
                c.init(Cipher.ENCRYPT_MODE, key);
                byte[] iv = c.getIV();
                if (iv == null || iv.length != 12) throw unavailable();
                c.updateAAD(aad); byte[] ciphertext = c.doFinal(clear);
                raw = ByteBuffer.allocate(MAGIC.length + iv.length + ciphertext.length).put(MAGIC).put(iv).put(ciphertext).array();
                // The file compare uses the sealed bytes of expected, so a writer in another
                // process that changed the record in between makes this return false.
                if (!records.compareAndReplace(expected.raw, raw)) throw unavailable();
                // Reading back confirms the stored record decrypts to exactly the revision, bytes
                // and payload just written.
                Snapshot committed = capture();
                if (committed.revision != expected.revision + 1
                        || !Arrays.equals(committed.raw, raw)
                        || !Arrays.equals(committed.payload, value))
                    throw unavailable();
                return committed;
            }
        } catch (Exception cause) {
            throw new Unavailable(); 
        } finally {
            if (clear != null) Arrays.fill(clear, (byte) 0);
            if (raw != null) Arrays.fill(raw, (byte) 0);
        }
    }
    /**
     * Adapts the store to the journal's transaction interface: each transaction captures a
     * snapshot inside records.transaction, and reads and writes go through that snapshot.
     */
    public ViewerPlaybackJournal.Store playbackJournalStore() {
        return new ViewerPlaybackJournal.Store() {
            @Override public <T> T transaction(ViewerPlaybackJournal.Transaction<T> body) throws Exception {
                return records.transaction(() -> {
                    // A one-element array holds the snapshot so the anonymous Access can advance
                    // it after each replace.
                    Snapshot[] current = new Snapshot[] { capture() };
                    return body.run(new ViewerPlaybackJournal.Access() {
                        @Override public byte[] read() throws Exception {
                            // Each read re-checks disk, so a change outside this transaction makes
                            // the read fail and not return stale data.
                            if (!isCurrent(current[0])) throw new Unavailable();
                            return current[0].value();
                        }
                        @Override public void replace(byte[] value) throws Exception {
                            // The committed snapshot becomes the expectation for the next replace
                            // in the same transaction, allowing several writes in a row.
                            current[0] = AndroidGuestPlaybackStore.this.replace(current[0], value);
                        }
                    });
                });
            }
        };
    }
    /**
     * Backing storage for one sealed record; compareAndReplace must write only when the current
     * bytes equal expected, where null means no record.
     */
    public interface Records {
        byte[] read() throws Exception;
        boolean compareAndReplace(byte[] expected, byte[] replacement) throws Exception;
        /**
         * Default transaction only serialises on the Records object within the process.
         */
        default <T> T transaction(Operation<T> operation) throws Exception {
            synchronized (this) { return operation.run(); }
        }
    }
    public interface Operation<T> { T run() throws Exception; }
    /**
     * create true allows generating a key when none exists; false must fail instead.
     */
    public interface KeyProvider { SecretKey key(boolean create) throws Exception; }
    public static final class Unavailable extends Exception {
        public Unavailable() { super("Guest playback storage unavailable"); }
    }
    /**
     * Immutable view of one read: raw holds the sealed bytes used for the compare-and-replace,
     * payload the decrypted value, epoch the shared counter at construction time.
     */
    public static final class Snapshot {
        private final AndroidGuestPlaybackStore owner; private final byte[] raw; private final byte[] payload;
        public final long revision; public final long epoch;
        private Snapshot(AndroidGuestPlaybackStore o, byte[] raw, byte[] value, long next) {
            owner = o; this.raw = raw == null ? null : raw.clone();
            payload = value == null ? null : value.clone(); revision = next; epoch = o.epoch.get();
        }
        /**
         * Returns a copy so callers cannot alter the bytes later compared in replace.
         */
        public byte[] value() { return payload == null ? null : payload.clone(); }
        @Override public String toString() { return "GuestPlaybackSnapshot[redacted]"; }
    }
    /**
     * Scope "authority"; each scope string gives a distinct digest and so a separate file, key and
     * epoch.
     */
    public static AndroidGuestPlaybackStore open(Context ctx, String origin, String environment, String authority) {
        return open(ctx, origin, environment, authority, "authority");
    }

    public static AndroidGuestPlaybackStore openJournal(Context ctx, String origin, String environment, String authority) {
        return open(ctx, origin, environment, authority, "journal");
    }

    /**
     * Guest must be "GPA-" plus 32 lowercase hex digits and generation a positive decimal without
     * leading zeros.
     */
    public static AndroidGuestPlaybackStore openJournal(Context ctx, String origin, String environment,
            String authority, String guest, String generation) {
        if (guest == null || !guest.matches("GPA-[a-f0-9]{32}") || generation == null
                || !generation.matches("[1-9][0-9]{0,18}")) {
            throw new IllegalArgumentException("Guest journal scope");
        }
        try {
            // The regex admits 19-digit numbers above Long.MAX_VALUE; for example
            // "9999999999999999999" overflows here and is rejected through the
            // NumberFormatException path.
            long value = Long.parseLong(generation);
            if (value <= 0 || !Long.toString(value).equals(generation)) {
                throw new IllegalArgumentException("Guest journal generation");
            }
        } catch (NumberFormatException cause) {
            throw new IllegalArgumentException("Guest journal generation");
        }
        return open(ctx, origin, environment, authority, "journal:" + guest + ":" + generation);
    }

    /**
     * Validates the inputs, then derives the hex digest that names the record file, the Keystore
     * alias and the associated data. Any exception, including from the label checks, becomes
     * IllegalStateException.
     */
    private static AndroidGuestPlaybackStore open(Context ctx, String origin, String environment,
            String authority, String scope) {
        try {
            if (ctx == null) throw unavailable();
            // Uses the application context when available so the package name and directory do not
            // depend on the caller's context.
            Context app = ctx.getApplicationContext(); if (app == null) app = ctx;
            canonicalOrigin(origin);
            NativeAuthWire.label(environment, 32);
            NativeAuthWire.label(authority, 512);
            String pkg = app.getPackageName();
            // The authority must name this app's own package, so one app cannot open a scope bound
            // to another package's authority.
            if (pkg == null || !pkg.matches("[A-Za-z0-9_.]+")
                    || !authority.matches("android:[A-Za-z0-9_.]+:sha256:[0-9a-f]{64}")
                    || !authority.startsWith("android:" + pkg + ":sha256:"))
                throw unavailable();
            // Each part is length-prefixed, so different splits cannot collide: origin "a" with
            // environment "bc" gives "1:a2:bc", while "ab" with "c" gives "2:ab1:c".
            String domain = "drabeDex:android:guest-playback-owner:v1:"
                    + part(pkg) + part(origin)
                    + part(environment) + part(authority) + part(scope);
            byte[] seed = domain.getBytes(StandardCharsets.UTF_8),
                    hash = MessageDigest.getInstance("SHA-256").digest(seed);
            Arrays.fill(seed, (byte) 0);
            StringBuilder digest = new StringBuilder(64);
            // Lowercase hex, high nibble first: a byte of 0x3c appends "3" then "c", giving a
            // 64-character digest.
            for (byte item : hash) {
                digest.append("0123456789abcdef".charAt((item & 255) >>> 4));
                digest.append("0123456789abcdef".charAt(item & 15));
            }
            Arrays.fill(hash, (byte) 0);
            // The associated data repeats the domain prefix with the digest, so a record decrypts
            // only under the store opened for the same package, origin, environment, authority and
            // scope.
            byte[] aad = ("drabeDex:android:guest-playback-owner:v1:" + digest)
                    .getBytes(StandardCharsets.US_ASCII);
            // Records live in the no-backup directory, whose contents are not included in backups
            // of the app.
            File dir = app.getNoBackupFilesDir(); if (dir == null) throw unavailable();
            String name = "guest_playback_v1_" + digest + ".enc";
            LockedAtomicRecord records = new LockedAtomicRecord(dir, name);
            return new AndroidGuestPlaybackStore(records,
                    new KeystoreKeys("drabedex.guest.playback.v1." + digest,
                            records), aad);
        } catch (Exception cause) {
            throw new IllegalStateException("Guest playback storage unavailable");
        }
    }
    private static String part(String value) {
        return value.getBytes(StandardCharsets.UTF_8).length + ":" + value;
    }
    /**
     * Accepts only a canonical origin: https, or http to a loopback or emulator host in debug
     * builds, with no user info, query or fragment, and a path only if
     * ViewerApiAddress.isDeployedPrefix accepts the URI.
     */
    private static void canonicalOrigin(String origin) throws Exception {
        if (origin == null || origin.length() > 2048) throw unavailable();
        URI uri = new URI(origin); String host = uri.getHost();
        int port = uri.getPort();
        boolean secure = "https".equals(uri.getScheme());
        boolean local = BuildConfig.DEBUG && "http".equals(uri.getScheme())
                && ("127.0.0.1".equals(host) || "localhost".equals(host)
                || "10.0.2.2".equals(host));
        // Port 443 is refused so the default https port is written by omission, and -1 means no
        // port; the origin must equal its ASCII form and its authority must be exactly host or
        // host:port.
        if ((!secure && !local) || host == null
                || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null
                || (uri.getRawPath() != null && !uri.getRawPath().isEmpty()
                && !ViewerApiAddress.isDeployedPrefix(uri))
                || port == 443 || port == 0 || port > 65535 || port < -1
                || !origin.equals(uri.toASCIIString())
                || !uri.getRawAuthority().equals(
                host + (port == -1 ? "" : ":" + port))) throw unavailable();
        // Bracketed IPv6 hosts are allowed only in lowercase hex with colons.
        if (host.startsWith("[")) {
            if (!host.matches("\\[[0-9a-f:]+\\]") || host.indexOf(':') < 0) throw unavailable();
        } else {
            if (host.length() > 253) throw unavailable();
            // The -1 limit keeps empty labels, so "example.com." or "a..b" fail; uppercase labels
            // such as "Example" fail too.
            for (String label : host.split("\\.", -1)) {
                if (!label.matches("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?")) throw unavailable();
            }
        }
    }
    private static IOException unavailable() { return new IOException("Guest playback storage unavailable"); }

    private interface LockedOperation<T> { T run() throws Exception; }

    /**
     * Supplies the AES key under the alias derived from the scope digest, using the record's file
     * lock to coordinate creation with record writes.
     */
    private static final class KeystoreKeys implements KeyProvider {
        private final String alias;
        private final LockedAtomicRecord records;

        KeystoreKeys(String alias, LockedAtomicRecord records) {
            this.alias = alias;
            this.records = records;
        }

        /**
         * Lock order is PROCESS_LOCK, then the record file lock, then KEY_LOCK; an existing key is
         * accepted only with the exact properties generation sets.
         */
        @Override public SecretKey key(boolean create) throws Exception {
            try {
            return records.locked(() -> {
            synchronized (KEY_LOCK) {
                KeyStore ks = KeyStore.getInstance(KEYSTORE); ks.load(null);
                if (ks.containsAlias(alias)) {
                    Key key = ks.getKey(alias, null);
                    if (!(key instanceof SecretKey) || !KeyProperties.KEY_ALGORITHM_AES.equals(key.getAlgorithm()))
                        throw unavailable();
                    KeyInfo info = (KeyInfo) SecretKeyFactory.getInstance(
                            KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
                            .getKeySpec((SecretKey) key, KeyInfo.class);
                    // The key must be a 256-bit AES key for encrypt and decrypt only, GCM only, no
                    // padding and no user authentication; anything else is refused rather than
                    // used.
                    if (info.getKeySize() != 256 || info.isUserAuthenticationRequired()
                            || info.getPurposes() != (KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            || !Arrays.equals(info.getBlockModes(), new String[] { KeyProperties.BLOCK_MODE_GCM })
                            || !Arrays.equals(info.getEncryptionPaddings(), new String[] { KeyProperties.ENCRYPTION_PADDING_NONE }))
                        throw unavailable();
                    return (SecretKey) key;
                }
                // Generating is refused while a record file exists, since that record is sealed
                // under a key that is no longer present and a new key could not read it.
                if (!create) throw unavailable();
                // A new key is only generated when no sealed record exists yet.
                byte[] existing = records.readRaw();
                if (existing != null) {
                    Arrays.fill(existing, (byte) 0);
                    throw unavailable();
                }
                KeyGenerator generator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
                generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(true).setUserAuthenticationRequired(false).build());
                return generator.generateKey();
            }
            });
            } catch (Exception cause) {
                throw unavailable();
            }
        }
    }

    /**
     * Keeps the sealed record in one AtomicFile and guards every access with an exclusive lock on
     * name + ".lock", after checking that directory, lock file and record are still the same
     * inodes with owner-only permissions.
     */
    private static final class LockedAtomicRecord implements Records {
        private final File directory;
        private final StructStat originalDirectory;
        private final AtomicFile atomic;
        private final File lockPath;
        /**
         * Marks threads already inside locked so nested calls from the same thread run directly
         * instead of locking the lock file again.
         */
        private final ThreadLocal<Boolean> nestedLock = new ThreadLocal<>();

        LockedAtomicRecord(File dir, String name) throws Exception {
            directory = dir.getAbsoluteFile();
            // The directory's identity is captured once; every later checkDirectory compares
            // against it, so a swapped directory makes all operations fail.
            originalDirectory = directoryStat();
            atomic = new AtomicFile(new File(directory, name));
            lockPath = new File(directory, name + ".lock");
        }

        @Override public byte[] read() throws Exception { return locked(this::readRaw); }

        @Override public <T> T transaction(Operation<T> body) throws Exception {
            return locked(body::run);
        }

        @Override public boolean compareAndReplace(byte[] expected, byte[] replacement)
                throws Exception {
            // Sizes are checked before cloning; a null expected means the record must be absent.
            if (replacement == null || replacement.length == 0
                    || replacement.length > MAX_ENCRYPTED
                    || (expected != null && expected.length > MAX_ENCRYPTED))
                throw unavailable();
            // Private copies keep the compare and write stable if the caller changes its arrays,
            // and are wiped afterwards.
            byte[] exactExpected = expected == null ? null : expected.clone();
            byte[] exactReplacement = replacement.clone();
            try {
                return locked(() -> {
                    byte[] current = readRaw();
                    try {
                        // Arrays.equals treats two nulls as equal, so an empty expected matches
                        // only a missing file.
                        if (!Arrays.equals(exactExpected, current)) return false;
                    } finally {
                        if (current != null) Arrays.fill(current, (byte) 0);
                    }
                    writeRaw(exactReplacement);
                    return true;
                });
            } finally {
                if (exactExpected != null) Arrays.fill(exactExpected, (byte) 0);
                Arrays.fill(exactReplacement, (byte) 0);
            }
        }

        /**
         * Runs body while holding PROCESS_LOCK and an exclusive FileLock on the lock file; any
         * failure, including from body, becomes the generic IOException.
         */
        private <T> T locked(LockedOperation<T> body) throws Exception {
            // The current thread already holds the file lock.
            if (Boolean.TRUE.equals(nestedLock.get())) return body.run();
            synchronized (PROCESS_LOCK) {
                FileOutputStream out = null; FileDescriptor fd = null;
                try {
                    checkDirectory();
                    // The lstat before opening and the checks after opening ensure the opened
                    // descriptor is the same regular file found at the path, never a link or a
                    // replaced file.
                    StructStat before = regularOrMissing(lockPath);
                    fd = Os.open(lockPath.getAbsolutePath(),
                            OsConstants.O_RDWR | OsConstants.O_CREAT
                                    | OsConstants.O_NOFOLLOW | O_CLOEXEC,
                            0600);
                    // The stream does not own the descriptor, so the finally block closes it.
                    out = new FileOutputStream(fd);
                    StructStat opened = secureRegular(Os.fstat(out.getFD()));
                    // The lock file is never written, so a non-zero size marks it as not the
                    // expected file.
                    if (opened.st_size != 0 || (before != null && !sameIdentity(before, opened))
                            || !sameIdentity(opened, regularOrMissing(lockPath)))
                        throw unavailable();
                    T result;
                    try (FileLock lock = out.getChannel().lock()) {
                        // After acquiring the lock the path must still name the locked inode;
                        // otherwise another process could hold a lock on a different file.
                        if (!lock.isValid() || !sameIdentity(opened, regularOrMissing(lockPath)))
                            throw unavailable();
                        checkDirectory();
                        // Set only while body runs, so nested calls to read, compareAndReplace or
                        // key skip relocking.
                        nestedLock.set(Boolean.TRUE);
                        try {
                            result = body.run();
                        } finally {
                            nestedLock.remove();
                        }
                        checkDirectory();
                        // Re-checked after body so a lock file replaced during the operation fails
                        // the whole call.
                        if (!sameIdentity(opened, regularOrMissing(lockPath)))
                            throw unavailable();
                    }
                    out.close(); out = null;
                    return result;
                } catch (Exception cause) {
                    throw unavailable();
                } finally {
                    try { if (out != null) out.close(); } catch (IOException ignored) { }
                    try { if (fd != null) Os.close(fd); } catch (Exception ignored) { }
                }
            }
        }

        /**
         * Returns the sealed bytes or null when no record exists; leftover .bak or .new files make
         * it fail instead of letting AtomicFile recover one.
         */
        private byte[] readRaw() throws Exception {
            checkDirectory();
            ensureNoRecovery();
            File base = atomic.getBaseFile();
            StructStat before = regularOrMissing(base);
            // A missing record is rechecked after the directory check so a file appearing in
            // between is not reported as absent.
            if (before == null) {
                checkDirectory();
                ensureNoRecovery();
                if (regularOrMissing(base) != null) throw unavailable();
                return null;
            }
            byte[] bytes = readFile(base, before); boolean installed = false;
            try {
                ensureNoRecovery();
                checkDirectory();
                // sameRecord also compares size, mtime and ctime, so a change while reading is
                // detected.
                if (!sameRecord(before, regularOrMissing(base))) throw unavailable();
                installed = true; return bytes;
            } finally {
                if (!installed) Arrays.fill(bytes, (byte) 0);
            }
        }
        /**
         * Reads exactly expected.st_size bytes through a descriptor opened without following
         * links, and accepts them only if the descriptor and path both still match expected.
         */
        private byte[] readFile(File file, StructStat expected) throws Exception {
            if (expected.st_size <= 0 || expected.st_size > MAX_ENCRYPTED) throw unavailable();
            FileDescriptor fd = Os.open(file.getAbsolutePath(),
                    OsConstants.O_RDONLY | OsConstants.O_NOFOLLOW | O_CLOEXEC, 0);
            try (FileInputStream in = new FileInputStream(fd)) {
                StructStat handle = secureRegular(Os.fstat(in.getFD()));
                if (!sameRecord(expected, handle)) throw unavailable();
                byte[] bytes = new byte[(int) expected.st_size]; boolean installed = false;
                try {
                    int offset = 0;
                    while (offset < bytes.length) {
                        int read = in.read(bytes, offset, bytes.length - offset);
                        if (read <= 0) throw unavailable();
                        offset += read;
                    }
                    // An extra byte past the expected size means the file grew while reading.
                    if (in.read() != -1 || !sameRecord(handle,
                            secureRegular(Os.fstat(in.getFD())))
                            || !sameRecord(handle, regularOrMissing(file)))
                        throw unavailable();
                    checkDirectory();
                    installed = true; return bytes;
                } finally {
                    if (!installed) Arrays.fill(bytes, (byte) 0);
                }
            } finally {
                Os.close(fd);
            }
        }

        /**
         * Replaces the record through AtomicFile and then verifies the bytes at every stage: in
         * the temporary file, in the installed base file after a directory fsync, and through
         * readRaw.
         */
        private void writeRaw(byte[] value) throws Exception {
            checkDirectory();
            ensureNoRecovery();
            // The old base identity lets validateWriteTopology tell which of the two write layouts
            // AtomicFile used.
            StructStat oldBase = regularOrMissing(atomic.getBaseFile());
            FileOutputStream out = null;
            try {
                out = atomic.startWrite();
                // Mode is set to 0600 at once because secureRegular rejects any group or other
                // permission bits.
                Os.fchmod(out.getFD(), 0600);
                StructStat created = secureRegular(Os.fstat(out.getFD()));
                if (created.st_size != 0) throw unavailable();
                // Target is either the .new file beside an untouched base, or the base itself with
                // the old base moved to .bak.
                File target = validateWriteTopology(oldBase, created);
                out.write(value); out.flush(); out.getFD().sync();
                StructStat written = secureRegular(Os.fstat(out.getFD()));
                if (!sameIdentity(created, written) || written.st_size != value.length
                        || !target.equals(validateWriteTopology(oldBase, written)))
                    throw unavailable();
                // Reading the written file back from its path confirms the bytes on disk equal
                // value before the write is committed.
                byte[] redundant = readFile(target, written);
                try {
                    if (!Arrays.equals(value, redundant)) throw unavailable();
                } finally {
                    Arrays.fill(redundant, (byte) 0);
                }
                // After finishWrite, out is null so a later failure does not call failWrite on a
                // committed write.
                atomic.finishWrite(out); out = null;
                ensureNoRecovery();
                StructStat current = regularOrMissing(atomic.getBaseFile());
                // The installed base must be the inode that was written, so a rename that
                // installed some other file is detected.
                if (!sameIdentity(written, current)) throw unavailable();
                // Fsyncing the directory makes the rename itself durable, not just the file
                // contents.
                syncDirectory();
                byte[] durable = readRaw();
                try {
                    if (!Arrays.equals(value, durable)) throw unavailable();
                } finally {
                    if (durable != null) Arrays.fill(durable, (byte) 0);
                }
            } catch (Throwable error) {
                if (out != null) {
                    atomic.failWrite(out);
                }
                throw error;
            }
        }
        /**
         * Accepts only two layouts: created is base + ".new" with no .bak and the base unchanged,
         * or created is the base with no .new and the old base (or nothing) now at .bak.
         */
        private File validateWriteTopology(StructStat oldBase, StructStat created)
                throws Exception {
            checkDirectory();
            File base = atomic.getBaseFile();
            File newFile = new File(base.getPath() + ".new");
            StructStat base2 = regularOrMissing(base);
            StructStat new2 = regularOrMissing(newFile);
            StructStat backup = regularOrMissing(new File(base.getPath() + ".bak"));
            if (sameIdentity(created, new2) && backup == null
                    && sameNullableIdentity(oldBase, base2)) return newFile;
            if (sameIdentity(created, base2) && new2 == null
                    && sameNullableIdentity(oldBase, backup)) return base;
            throw unavailable();
        }
        /**
         * A .bak or .new beside the base means an earlier write did not finish; operations stop
         * here rather than choose which file is valid.
         */
        private void ensureNoRecovery() throws Exception {
            File base = atomic.getBaseFile();
            if (regularOrMissing(new File(base.getPath() + ".bak")) != null
                    || regularOrMissing(new File(base.getPath() + ".new")) != null)
                throw unavailable();
        }
        /**
         * Opens the directory without following links, confirms it is the original directory, and
         * fsyncs it.
         */
        private void syncDirectory() throws Exception {
            FileDescriptor fd = Os.open(
                    directory.getAbsolutePath(),
                    OsConstants.O_RDONLY | OsConstants.O_NOFOLLOW | O_CLOEXEC, 0);
            try {
                StructStat s = Os.fstat(fd);
                if (!OsConstants.S_ISDIR(s.st_mode)
                        || !sameIdentity(originalDirectory, s))
                    throw unavailable();
                Os.fsync(fd); checkDirectory();
            } finally { Os.close(fd); }
        }
        /**
         * Directory must be owned by this uid with no permission bits for others; group bits are
         * allowed only when the group is the process's own.
         */
        private StructStat directoryStat() throws Exception {
            StructStat s = Os.lstat(directory.getAbsolutePath());
            if (!OsConstants.S_ISDIR(s.st_mode)
                    || s.st_uid != android.os.Process.myUid()
                    || (s.st_mode & 0006) != 0
                    || ((s.st_mode & 0070) != 0
                    && s.st_gid != Os.getgid())) throw unavailable();
            return s;
        }
        private void checkDirectory() throws Exception {
            if (!sameIdentity(originalDirectory, directoryStat()))
                throw unavailable();
        }
        /**
         * Missing files give null; any other lstat error, or a file failing secureRegular, throws.
         */
        private static StructStat regularOrMissing(File file) throws Exception {
            try {
                return secureRegular(Os.lstat(file.getAbsolutePath()));
            } catch (ErrnoException missing) {
                if (missing.errno == OsConstants.ENOENT) return null;
                throw unavailable();
            }
        }
        /**
         * Requires a regular file owned by this uid, with a single hard link and no group or other
         * permission bits.
         */
        private static StructStat secureRegular(StructStat s) throws IOException {
            if (!OsConstants.S_ISREG(s.st_mode)
                    || s.st_uid != android.os.Process.myUid()
                    || s.st_nlink != 1 || (s.st_mode & 0077) != 0)
                throw unavailable();
            return s;
        }
        /**
         * Two missing files count as the same; one missing and one present do not.
         */
        private static boolean sameNullableIdentity(StructStat left, StructStat right) {
            return left == null ? right == null : sameIdentity(left, right);
        }
        /**
         * Identity is device, inode and owner, which a rename keeps and a replacement file does
         * not.
         */
        private static boolean sameIdentity(StructStat left, StructStat right) {
            return left != null && right != null && left.st_dev == right.st_dev
                    && left.st_ino == right.st_ino && left.st_uid == right.st_uid;
        }
        /**
         * Adds size, mtime and ctime, so an in-place rewrite of the same inode also counts as a
         * change.
         */
        private static boolean sameRecord(StructStat left, StructStat right) {
            return sameIdentity(left, right) && left.st_size == right.st_size
                    && left.st_mtime == right.st_mtime
                    && left.st_ctime == right.st_ctime;
        }
    }
}
