/*
 * Encrypts one JSON document with an AndroidKeyStore AES-GCM key and keeps it in the app's
 * no-backup directory through AtomicFile, with optimistic concurrency built on snapshots. Each
 * file operation runs under one process-wide monitor and an exclusive lock on a sibling lock file,
 * after lstat checks that the data, .bak, .new and lock paths are single-link regular files or
 * absent. read decrypts the current bytes, or yields the empty document, into an immutable
 * Snapshot stamped with the static epoch. replace needs that snapshot to be current and its raw
 * bytes to still match the file; it then writes, reads back and returns a fresh snapshot. Every
 * step reports a phase and reason to a shared GuestAdmissionTracker observation, and all disk work
 * refuses the main looper.
 */
package com.drabedex.viewer.security;

import android.content.Context;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.AtomicFile;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.drabedex.viewer.data.GuestIdentityProtocol;
import com.drabedex.viewer.recommendationworkspace.GuestAdmissionProjection;
import com.drabedex.viewer.recommendationworkspace.GuestAdmissionTracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileLock;
import java.nio.channels.FileLockInterruptionException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Crash-safe protected storage for one guest identity mirror. */
public final class GuestIdentityJournal {
    /**
     * Upper bound on canonical plaintext, 2,097,152 bytes; raw reads allow 128 more bytes so the
     * header, IV and tag of a maximal record still fit.
     */
    private static final int MAX = 2 * 1024 * 1024;
    /**
     * Static monitor, so every journal instance in the process serializes on it, not only one
     * object.
     */
    private static final Object PROCESS = new Object();
    /**
     * Process-wide generation counter: snapshots record its value, and replace bumps it, which
     * makes all earlier snapshots stale for serialized and currentInMemory.
     */
    private static final AtomicLong EPOCH =
            new AtomicLong();
    private static final GuestAdmissionTracker ADMISSION =
            new GuestAdmissionTracker();
    /**
     * Only written from observation, which the code here calls only inside synchronized (PROCESS),
     * so the pre-increment needs no atomic type.
     */
    private static long diagnosticOperations;

    /**
     * Builds the diagnostic record with a sequence number, the epoch at entry, the snapshot's
     * epoch (-1 when there is none) and a live epoch supplier for later readings.
     */
    private static GuestAdmissionTracker.Observation observation(
            GuestAdmissionTracker.Operation operation, Snapshot expected) {
        return new GuestAdmissionTracker.Observation(++diagnosticOperations,
                operation, EPOCH.get(), expected == null ? -1L : expected.epoch,
                EPOCH::get);
    }

    /**
     * Flags the observation only for the interruption-style failures of waits, stream I/O,
     * channels and file locks; other exceptions leave it unmarked.
     */
    private static void interrupted(GuestAdmissionTracker.Observation observation, Exception failure) {
        if (observation != null
                && (failure instanceof InterruptedException
                || failure instanceof InterruptedIOException
                || failure instanceof ClosedByInterruptException
                || failure instanceof FileLockInterruptionException)) {
            observation.interrupted();
        }
    }

    public static GuestAdmissionTracker.DiagnosticEvent[] admissionDiagnosticsInMemory() {
        return ADMISSION.diagnostics();
    }

    private final File file;
    private final File lock;
    private final byte[] aad;
    private final String keyAlias;

    /**
     * Prefers the application context, so the journal does not hold on to a shorter-lived context;
     * the package name is bound into the GCM associated data, so ciphertext written under another
     * package fails authentication.
     */
    public GuestIdentityJournal(Context context) {
        Context app = context.getApplicationContext() == null
                ? context : context.getApplicationContext();
        // The no-backup directory keeps the encrypted file out of backups, where it could outlive
        // the keystore key that decrypts it.
        File dir = app.getNoBackupFilesDir();
        if (dir == null) {
            throw new IllegalStateException("Guest storage unavailable");
        }
        file = new File(dir, "viewer_guest_identity_v1.enc");
        lock = new File(dir, "viewer_guest_identity_v1.lock");
        aad = ("drabeDex:guest-identity:v1:"
                + app.getPackageName())
                .getBytes(StandardCharsets.UTF_8);
        keyAlias = "drabedex.viewer.guest_identity.storage.v1";
    }

    /**
     * Package-private variant that takes the directory and package name directly; it builds the
     * same file names, AAD and key alias as the context constructor.
     */
    GuestIdentityJournal(File dir, String packageName) {
        if (dir == null) throw new IllegalStateException("Guest storage unavailable");
        file = new File(dir, "viewer_guest_identity_v1.enc");
        lock = new File(dir, "viewer_guest_identity_v1.lock");
        aad = ("drabeDex:guest-identity:v1:" + packageName)
                .getBytes(StandardCharsets.UTF_8);
        keyAlias = "drabedex.viewer.guest_identity.storage.v1";
    }

    /**
     * Immutable view of one read or replace: raw bytes and value are copied on entry, and owner,
     * epoch and admissionEpoch are what the freshness checks compare.
     */
    public static final class Snapshot {
        private final GuestIdentityJournal owner;
        private final byte[] raw;
        private final JsonObject value;
        private final GuestAdmissionTracker.ImmutableRetirementOwner
                retirementOwner;
        /**
         * Value of EPOCH when the snapshot was made; serialized rejects it once replace has bumped
         * EPOCH.
         */
        public final long epoch;
        private final long admissionEpoch;

        Snapshot(GuestIdentityJournal owner, byte[] raw, JsonObject value,
                long epoch) {
            this(owner, raw, value, epoch, null, null);
        }

        /**
         * A replace token and projection are passed only by replace; any other construction
         * registers the value with ADMISSION without them.
         */
        private Snapshot(GuestIdentityJournal owner, byte[] raw,
                JsonObject value, long epoch, Object replaceOperation,
                GuestAdmissionTracker.ReplaceProjection replaceProjection) {
            this.owner = owner;
            // A null raw means no journal file existed when read; replace's Arrays.equals then
            // only accepts a still-missing file.
            this.raw = raw == null ? null : raw.clone();
            this.value = value.deepCopy();
            retirementOwner = replaceProjection == null
                    ? ADMISSION.immutableRetirementOwner(this.value)
                    : ADMISSION.immutableRetirementOwnerAfterReplace(
                            this.value, replaceOperation, replaceProjection);
            this.epoch = epoch;
            // Captures the tracker's own generation, which the read-only query paths check instead
            // of EPOCH.
            admissionEpoch = ADMISSION.epoch();
        }
        /**
         * Returns a fresh deep copy on each call, so callers cannot alter the stored value that
         * the tracker was given.
         */
        public JsonObject value() { return value.deepCopy(); }
        boolean hasInstallationAgeSource() {
            return value.has("install_age_source");
        }
        /**
         * True only when the key is present and not JSON null; the empty document stores identity
         * as null, which yields false.
         */
        boolean hasIdentity() {
            JsonElement identity = value.get("identity");
            return identity != null && !identity.isJsonNull();
        }
        JsonObject identityCopy() {
            return hasIdentity() ? value.getAsJsonObject("identity").deepCopy() : null;
        }
        /**
         * Null when there is no identity, or when the registration is missing or JSON null.
         */
        JsonObject registrationCopy() {
            if (!hasIdentity()) return null;
            JsonElement registration =
                    value.getAsJsonObject("identity").get("registration");
            return registration == null || registration.isJsonNull()
                    ? null : registration.getAsJsonObject().deepCopy();
        }
        JsonObject localCopy() {
            return GuestLocalContext.copy(value.getAsJsonObject("local"));
        }
        /**
         * Redacted so that logging a snapshot does not print identity data.
         */
        @Override public String toString() { return "GuestIdentitySnapshot[redacted]"; }
    }

    interface JournalBody<T> {
        T run(GuestAdmissionTracker.Observation observation) throws Exception;
    }

    interface FailureNotification {
        void uncertain(GuestAdmissionTracker.Observation observation);
    }

    /**
     * Common gate for READ, CURRENT and REPLACE: it holds the process monitor for the whole body,
     * so the guard check and the file work cannot interleave with another operation in this
     * process.
     */
    static <T> T serialized(GuestAdmissionTracker.Operation operation,
            Object owner, Snapshot expected, T rejectedCurrent,
            JournalBody<T> body, FailureNotification failureNotification)
            throws Exception {
        synchronized (PROCESS) {
            // Created before the operation is validated, so a rejected operation still uses a
            // sequence number.
            GuestAdmissionTracker.Observation diagnostic =
                    observation(operation, expected);
            if (operation != GuestAdmissionTracker.Operation.READ
                    && operation != GuestAdmissionTracker.Operation.CURRENT
                    && operation != GuestAdmissionTracker.Operation.REPLACE) {
                throw new IllegalArgumentException("Unsupported journal operation");
            }
            // Every operation except READ needs a snapshot made by this same owner at the current
            // epoch. The guard reason is chosen in the order null, then foreign, then stale epoch.
            if (operation != GuestAdmissionTracker.Operation.READ
                    && (expected == null || expected.owner != owner
                    || expected.epoch != EPOCH.get())) {
                diagnostic.guard(expected == null
                        ? GuestAdmissionTracker.Guard.NULL_EXPECTED
                        : expected.owner != owner
                        ? GuestAdmissionTracker.Guard.FOREIGN_EXPECTED
                        : GuestAdmissionTracker.Guard.STALE_EPOCH);
                ADMISSION.diagnosticGuard(diagnostic);
                // A CURRENT check answers with the caller's rejection value, while a stale REPLACE
                // fails with an IOException.
                if (operation == GuestAdmissionTracker.Operation.CURRENT) {
                    return rejectedCurrent;
                }
                throw new IOException("Guest journal superseded");
            }
            try {
                return body.run(diagnostic);
            } catch (Exception uncertainty) {
                interrupted(diagnostic, uncertainty);
                failureNotification.uncertain(diagnostic);
                throw uncertainty;
            }
        }
    }

    public Snapshot read() throws Exception {
        worker();
        return serialized(GuestAdmissionTracker.Operation.READ, this, null, null,
                diagnostic -> {
                    // The process monitor alone does not exclude other processes, so the exclusive
                    // channel lock on the lock file is taken too. try-with-resources releases the
                    // lock before closing the file.
                    try (RandomAccessFile l = locked(diagnostic); FileLock ignored = diagnosticLock(l, diagnostic)) {
                        byte[] raw = readRaw(diagnostic, false);
                        // A missing file decrypts to nothing; the default empty document is used,
                        // so a first read never touches the key.
                        JsonObject value = raw == null ? empty() : decrypt(raw, diagnostic);
                        diagnostic.at(GuestAdmissionTracker.Phase.PROJECT,
                                GuestAdmissionTracker.Reason.PROJECTION);
                        ADMISSION.read(raw, value, diagnostic);
                        Snapshot result = new Snapshot(this, raw, value, EPOCH.get());
                        diagnostic.at(GuestAdmissionTracker.Phase.RELEASE,
                                GuestAdmissionTracker.Reason.RELEASE_IO);
                        return result;
                    }
                }, ADMISSION::uncertain);
    }

    public boolean current(Snapshot expected) throws Exception {
        return currentForMediaRead(expected)
                == GuestMediaReadFence.State.CURRENT;
    }

    /**
     * Reports whether the journal file still holds the snapshot's bytes
     * (CURRENT), has changed (CHANGED), or the snapshot is stale (STALE).
     */
    GuestMediaReadFence.State currentForMediaRead(Snapshot expected)
            throws Exception {
        // STALE comes only from the guard rejection in serialized; once past it, the answer
        // depends only on whether the bytes on disk still equal the snapshot's raw bytes.
        worker();
        return serialized(GuestAdmissionTracker.Operation.CURRENT, this,
                expected, GuestMediaReadFence.State.STALE, diagnostic -> {
                    try (RandomAccessFile l = locked(diagnostic);
                            FileLock ignored = diagnosticLock(l, diagnostic)) {
                        boolean unchanged = matchesRaw(expected.raw, diagnostic);
                        if (!unchanged) {
                            diagnostic.at(GuestAdmissionTracker.Phase.READ_RAW,
                                    GuestAdmissionTracker.Reason.RAW_CHANGED);
                            ADMISSION.uncertain(diagnostic);
                        }
                        diagnostic.at(GuestAdmissionTracker.Phase.RELEASE,
                                GuestAdmissionTracker.Reason.RELEASE_IO);
                        return unchanged ? GuestMediaReadFence.State.CURRENT
                                : GuestMediaReadFence.State.CHANGED;
                    }
                }, ADMISSION::uncertain);
    }

    /** Process-memory-only epoch check. */
    public boolean currentInMemory(Snapshot expected) {
        // Takes no lock and reads no file, so it only shows that no replace in this process has
        // happened since the snapshot.
        return expected != null && expected.owner == this
                && expected.epoch == EPOCH.get();
    }

    /**
     * Unlike serialized, the guard uses the tracker's admission generation, not EPOCH, and a
     * rejection always returns the caller's value rather than throwing.
     */
    static <T> T serializedReadOnlyQuery(Object owner, Snapshot expected,
            T rejected, JournalBody<T> query,
            FailureNotification failureNotification) throws Exception {
        synchronized (PROCESS) {
            GuestAdmissionTracker.Observation diagnostic =
                    observation(GuestAdmissionTracker.Operation.CURRENT, expected);
            if (expected == null || expected.owner != owner
                    || !ADMISSION.current(expected.admissionEpoch)) {
                diagnostic.guard(expected == null
                        ? GuestAdmissionTracker.Guard.NULL_EXPECTED
                        : expected.owner != owner
                        ? GuestAdmissionTracker.Guard.FOREIGN_EXPECTED
                        : GuestAdmissionTracker.Guard.STALE_EPOCH);
                ADMISSION.diagnosticGuard(diagnostic);
                return rejected;
            }
            try {
                return query.run(diagnostic);
            } catch (Exception uncertainty) {
                interrupted(diagnostic, uncertainty);
                failureNotification.uncertain(diagnostic);
                throw uncertainty;
            }
        }
    }

    /**
     * Checks the snapshot's admission generation against the file bytes while
     * holding the same process-wide and file locks as replacement.
     */
    public boolean currentReadOnlyQuery(Snapshot expected) throws Exception {
        worker();
        return serializedReadOnlyQuery(this, expected, false, diagnostic -> {
            try (RandomAccessFile l = locked(diagnostic);
                    FileLock ignored = diagnosticLock(l, diagnostic)) {
                // The tracker decides whether the bytes read now still match the admission
                // generation that the snapshot recorded; a missing file gives null here.
                boolean unchanged = ADMISSION.currentRaw(
                        expected.admissionEpoch, readRaw(diagnostic, false));
                if (!unchanged) {
                    diagnostic.at(GuestAdmissionTracker.Phase.READ_RAW,
                            GuestAdmissionTracker.Reason.RAW_CHANGED);
                    ADMISSION.uncertain(diagnostic);
                }
                diagnostic.at(GuestAdmissionTracker.Phase.RELEASE,
                        GuestAdmissionTracker.Reason.RELEASE_IO);
                return unchanged;
            }
        }, ADMISSION::uncertain);
    }

    /** Process-memory-only admission epoch check; does not read file bytes. */
    public boolean currentAdmissionInMemory(Snapshot expected) {
        // Lock-free and I/O-free counterpart of currentReadOnlyQuery; it uses only the admission
        // generation.
        return expected != null && expected.owner == this
                && ADMISSION.current(expected.admissionEpoch);
    }

    /** In-memory retirement owner scope of the snapshot; UNKNOWN for null or foreign snapshots. */
    public GuestAdmissionTracker.RetirementOwnerScope retirementOwnerScopeInMemory(
            Snapshot expected) {
        // A null or foreign snapshot maps to UNKNOWN; otherwise the tracker reports the scope of
        // the retirement owner made when the snapshot was built.
        return expected == null || expected.owner != this
                ? GuestAdmissionTracker.RetirementOwnerScope.UNKNOWN
                : ADMISSION.immutableOwnerScope(expected.retirementOwner);
    }

    public boolean retirementOwnerCurrentInMemory(Snapshot expected) {
        return retirementOwnerScopeInMemory(expected)
                == GuestAdmissionTracker.RetirementOwnerScope.CURRENT;
    }

    /** Captures the playback display owner of this journal's snapshot, or null. */
    GuestAdmissionTracker.PlaybackDisplayOwner capturePlaybackDisplayOwner(
            Snapshot expected) {
        // Null for null or foreign snapshots, matching the guard used by
        // retirementOwnerScopeInMemory.
        return expected == null || expected.owner != this ? null
                : ADMISSION.capturePlaybackDisplayOwner(
                        expected.retirementOwner);
    }

    /** Whether the captured playback display owner is still current. */
    static boolean playbackDisplayOwnerCurrent(
            GuestAdmissionTracker.PlaybackDisplayOwner expected) {
        return ADMISSION.playbackDisplayOwnerCurrent(expected);
    }

    public Snapshot replace(Snapshot expected, JsonObject next) throws Exception {
        worker();
        return serialized(GuestAdmissionTracker.Operation.REPLACE, this, expected,
                null, diagnostic -> {
                    // Fresh identity token tying preparingReplace, committedReplace and the
                    // returned snapshot's retirement owner to this one replace.
                    Object replaceToken = new Object();
                    GuestAdmissionTracker.ReplaceProjection projected = null;
                    try {
                        try (RandomAccessFile l = locked(diagnostic); FileLock ignored = diagnosticLock(l, diagnostic)) {
                            byte[] raw = readRaw(diagnostic, false);
                            // Compare-and-swap check: another process may have written the file
                            // since the snapshot even if this process's epoch matches. Two nulls
                            // compare equal, so a snapshot of a missing file may create it.
                            if (!Arrays.equals(expected.raw, raw)) {
                                diagnostic.at(GuestAdmissionTracker.Phase.READ_RAW,
                                        GuestAdmissionTracker.Reason.RAW_CHANGED);
                                throw new IOException("Guest journal changed");
                            }
                            diagnostic.at(GuestAdmissionTracker.Phase.ENCODE,
                                    GuestAdmissionTracker.Reason.CANONICAL);
                            byte[] plain = GuestIdentityProtocol.canonical(next);
                            // The size check comes before encryption, projection and the epoch
                            // bump, so an oversized document leaves the file, the epoch and
                            // earlier snapshots untouched.
                            if (plain.length > MAX) {
                                diagnostic.at(GuestAdmissionTracker.Phase.ENCODE,
                                        GuestAdmissionTracker.Reason.CAPACITY);
                                throw new IOException("Guest journal capacity; originals retained");
                            }
                            byte[] encoded = encrypt(plain, diagnostic);
                            AtomicFile atomic = new AtomicFile(file);
                            FileOutputStream stream = null;
                            diagnostic.at(GuestAdmissionTracker.Phase.PROJECT,
                                    GuestAdmissionTracker.Reason.PROJECTION);
                            projected = ADMISSION.preparingReplace(
                                    replaceToken, next, diagnostic);
                            // The epoch moves before any byte is written, so every earlier
                            // snapshot is already stale if the write or readback fails; a caller
                            // must read again before another replace.
                            EPOCH.incrementAndGet();
                            diagnostic.at(GuestAdmissionTracker.Phase.WRITE,
                                    GuestAdmissionTracker.Reason.WRITE_IO);
                            boolean success = false;
                            try {
                                stream = atomic.startWrite();
                                stream.write(encoded);
                                // Forces the bytes to storage before AtomicFile renames the new
                                // file over the base file.
                                stream.getFD().sync();
                                atomic.finishWrite(stream);
                                success = true;
                            } finally {
                                // On failure AtomicFile discards the partial write, leaving the
                                // previous file in place; the plaintext buffer is zeroed on both
                                // paths.
                                if (!success && stream != null)
                                    atomic.failWrite(stream);
                                Arrays.fill(plain, (byte) 0);
                            }
                            // Reads back through the same checked path, so a leftover .bak or .new
                            // file or a changed byte makes the replace fail instead of reporting
                            // success.
                            byte[] actual = readRaw(diagnostic, true);
                            if (!Arrays.equals(encoded, actual)) {
                                diagnostic.at(GuestAdmissionTracker.Phase.READBACK,
                                        GuestAdmissionTracker.Reason.READBACK_MISMATCH);
                                throw new IOException("Guest journal readback");
                            }
                            diagnostic.at(GuestAdmissionTracker.Phase.PROJECT,
                                    GuestAdmissionTracker.Reason.PROJECTION);
                            ADMISSION.committedReplace(
                                    actual, next, replaceToken, projected, diagnostic);
                            // The snapshot carries the bytes actually read back and the epoch
                            // after the bump, so it is the one expected by the next replace.
                            Snapshot result = new Snapshot(this, actual, next, EPOCH.get(),
                                    replaceToken, projected);
                            diagnostic.at(GuestAdmissionTracker.Phase.RELEASE,
                                    GuestAdmissionTracker.Reason.RELEASE_IO);
                            return result;
                        }
                    } finally {
                        // The projection is closed on success and failure alike, and only when
                        // preparingReplace got as far as returning one.
                        if (projected != null) projected.close();
                    }
                }, ADMISSION::uncertain);
    }
    /**
     * Default document returned when no journal file exists: version 1, a null identity, empty
     * commands and archives, and the empty local context.
     */
    public static JsonObject empty() {
        return GuestIdentityProtocol.object("version", 1, "identity", null,
                "commands", new JsonObject(), "local", GuestLocalContext.empty(),
                "archives", new JsonArray());
    }
    private RandomAccessFile locked(GuestAdmissionTracker.Observation diagnostic)
            throws Exception {
        // lstat rejects symlinks and hard-linked files for the data file, both AtomicFile sibling
        // names and the lock file; any of them may be absent.
        check(file, false, diagnostic);
        check(new File(file.getPath() + ".bak"), false, diagnostic);
        check(new File(file.getPath() + ".new"), false, diagnostic);
        check(lock, false, diagnostic);
        diagnostic.at(GuestAdmissionTracker.Phase.LOCK,
                GuestAdmissionTracker.Reason.LOCK_IO);
        // Mode rw creates the lock file when absent, so the second check requires it to exist and
        // to be a single-link regular file; the handle is closed if that check fails.
        RandomAccessFile out = new RandomAccessFile(lock, "rw");
        try { check(lock, true, diagnostic); return out; } catch (Exception e) { out.close(); throw e; }
    }
    private static FileLock diagnosticLock(RandomAccessFile file,
            GuestAdmissionTracker.Observation diagnostic) throws Exception {
        diagnostic.at(GuestAdmissionTracker.Phase.LOCK,
                GuestAdmissionTracker.Reason.LOCK_IO);
        // Blocks until no other process holds the lock; an interrupt surfaces as one of the
        // exceptions that interrupted() records.
        return file.getChannel().lock();
    }
    private static void check(File f, boolean required,
            GuestAdmissionTracker.Observation diagnostic) throws Exception {
        diagnostic.at(GuestAdmissionTracker.Phase.FILE_CHECK,
                GuestAdmissionTracker.Reason.FILE_IO);
        // A regular file with exactly one link passes. ENOENT is accepted unless the file is
        // required, and every other errno is rethrown.
        try { StructStat s = Os.lstat(f.getPath()); if (!OsConstants.S_ISREG(s.st_mode) || s.st_nlink != 1) {
                diagnostic.at(GuestAdmissionTracker.Phase.FILE_CHECK,
                        GuestAdmissionTracker.Reason.FILE_SHAPE);
                throw new IOException("Guest protected file shape");
            } } catch (ErrnoException e) { if (e.errno != OsConstants.ENOENT || required) throw e; }
    }
    private boolean matchesRaw(byte[] expected,
            GuestAdmissionTracker.Observation diagnostic) throws Exception {
        GuestAdmissionTracker.Phase phase =
                GuestAdmissionTracker.Phase.READ_RAW;
        diagnostic.at(phase, GuestAdmissionTracker.Reason.RAW_IO);
        // A .bak or .new sibling marks an unfinished atomic write. The check fails here rather
        // than letting AtomicFile.openRead settle that state, so the recovery bytes stay on disk.
        if (new File(file + ".bak").exists() || new File(file + ".new").exists()) {
            diagnostic.at(phase, GuestAdmissionTracker.Reason.ATOMIC_STATE);
            throw new IOException(
                    "Original guest atomic state is uncertain; preserve recovery bytes");
        }
        AtomicFile atomic = new AtomicFile(file);
        try (InputStream in = atomic.openRead()) {
            // Streams the file against the expected bytes under the same MAX + 128 bound used by
            // readRaw; the callback records the bound reason when the limit is hit.
            return GuestIdentityJournalRawMatch.matches(
                    in, expected, MAX + 128, () -> diagnostic.at(phase,
                            GuestAdmissionTracker.Reason.RAW_BOUND));
        } catch (FileNotFoundException missing) {
            // A missing stream counts as no journal only when neither the base nor the backup file
            // exists; then it matches only a snapshot taken with no file.
            if (file.exists() || new File(file.getPath() + ".bak").exists()) {
                throw missing;
            }
            return expected == null;
        }
    }

    private byte[] readRaw(GuestAdmissionTracker.Observation diagnostic,
            boolean readback) throws Exception {
        GuestAdmissionTracker.Phase phase =
                readback ? GuestAdmissionTracker.Phase.READBACK
                        : GuestAdmissionTracker.Phase.READ_RAW;
        diagnostic.at(phase, readback
                ? GuestAdmissionTracker.Reason.READBACK_IO
                : GuestAdmissionTracker.Reason.RAW_IO);
        // Same guard as in matchesRaw: readers never resolve a half-finished AtomicFile state.
        if (new File(file + ".bak").exists() || new File(file + ".new").exists()) {
            diagnostic.at(phase, GuestAdmissionTracker.Reason.ATOMIC_STATE);
            throw new IOException(
                    "Original guest atomic state is uncertain; preserve recovery bytes");
        }
        AtomicFile atomic = new AtomicFile(file);
        try (InputStream in = atomic.openRead()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] block = new byte[4096];
            int n;
            while ((n = in.read(block)) != -1) {
                // Checked before each append, so at most MAX + 128 bytes are buffered. A full-size
                // record of 2,097,152 plaintext bytes is 2,097,184 raw bytes and passes.
                if (b.size() + n > MAX + 128) {
                    diagnostic.at(phase, GuestAdmissionTracker.Reason.RAW_BOUND);
                    throw new IOException("Guest journal bound");
                }
                b.write(block, 0, n);
            }
            return b.toByteArray();
        } catch (FileNotFoundException missing) {
            // As in matchesRaw, null means no file was ever written; any other open failure is
            // rethrown.
            if (file.exists() || new File(file.getPath() + ".bak").exists()) {
                throw missing;
            }
            return null;
        }
    }
    /**
     * Only encryption passes create = true, so a lost or deleted key makes decrypt fail instead of
     * silently generating a new key that cannot open the old file.
     */
    private SecretKey key(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null);
        Key k = store.getKey(keyAlias, null);
        // AES-256 restricted to GCM with no padding; the key material stays inside
        // AndroidKeyStore.
        if (k == null && create) { KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            g.init(new KeyGenParameterSpec.Builder(keyAlias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256).build()); k = g.generateKey(); }
        // Also reached when the alias holds a non-secret key or is absent with create false.
        if (!(k instanceof SecretKey)) throw new GeneralSecurityException("Guest protected storage key unavailable");
        return (SecretKey) k;
    }
    // Layout: "VGI" magic, format version 1, 12-byte IV, GCM ciphertext with tag.
    private byte[] encrypt(byte[] plain,
            GuestAdmissionTracker.Observation diagnostic) throws Exception {
        // The keystore cipher chooses the IV itself, which is why it is read back with getIV
        // rather than supplied; the AAD must be added before doFinal.
        diagnostic.at(GuestAdmissionTracker.Phase.ENCRYPT,
                GuestAdmissionTracker.Reason.CRYPTO);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.ENCRYPT_MODE, key(true)); c.updateAAD(aad);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[]{'V','G','I',1}); b.write(c.getIV()); b.write(c.doFinal(plain)); return b.toByteArray();
    }
    private JsonObject decrypt(byte[] raw,
            GuestAdmissionTracker.Observation diagnostic) throws Exception {
        diagnostic.at(GuestAdmissionTracker.Phase.DECRYPT,
                GuestAdmissionTracker.Reason.CRYPTO);
        // 32 bytes is the smallest valid record: 4 header bytes, a 12-byte IV and a 16-byte tag
        // around empty ciphertext.
        if (raw.length < 32 || raw[0] != 'V' || raw[1] != 'G' || raw[2] != 'I'
                || raw[3] != 1) {
            diagnostic.at(GuestAdmissionTracker.Phase.DECRYPT,
                    GuestAdmissionTracker.Reason.RAW_FORMAT);
            throw new IOException("Guest original journal unavailable");
        }
        // IV taken from bytes 4 to 15 with a 128-bit tag; a wrong key, changed bytes or a
        // different package's AAD make doFinal throw instead of returning plaintext.
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, Arrays.copyOfRange(raw, 4, 16))); c.updateAAD(aad);
        byte[] plain = c.doFinal(Arrays.copyOfRange(raw, 16, raw.length));
        try { diagnostic.at(GuestAdmissionTracker.Phase.DECODE,
                GuestAdmissionTracker.Reason.SCHEMA);
            JsonObject v = GuestIdentityProtocol.parse(plain);
            // Parsed JSON must pass journal validation before use, and the decrypted plaintext is
            // zeroed whether parsing succeeds or throws.
            GuestAdmissionProjection.validateJournal(v); return v; } finally { Arrays.fill(plain, (byte) 0); }
    }
    /**
     * Threads with no looper get null from myLooper, which never equals the main looper, so they
     * are allowed; only the main thread is rejected.
     */
    public static void worker() { if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Guest private I/O requires worker"); } }
}
