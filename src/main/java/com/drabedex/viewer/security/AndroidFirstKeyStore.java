/*
 * Builds the encrypted key-record stores for one package, origin, environment and signer, plus a
 * separate recovery store. The open methods check their inputs, hash the identity into a
 * 64-character hex namespace, and use that namespace to name one no-backup record file and one
 * Keystore alias; the same namespace, with its prefix, becomes the AAD handed to
 * NativeFirstKeyStore or NativeRecoveryStore. LockedAtomicRecord reads and writes the record while
 * holding a JVM monitor and an exclusive lock on a sibling ".lock" file, re-checking file and
 * directory identity around each step. KeystoreKeys fetches or creates the AES key inside that
 * same lock, so key creation and record writes never interleave. Every failure becomes one generic
 * exception with no cause attached.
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

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

/**
 * Creates the origin-scoped secure storage adapters for the installed app.
 *
 * <p>Record file names and Keystore aliases are derived from a SHA-256 hash of the package,
 * origin, environment, and trusted signer, and the same namespace is used as AAD. Key creation
 * runs under the same process/file lock as record reads and writes.
 */
final class AndroidFirstKeyStore {
  private static final String KEYSTORE = "AndroidKeyStore";
  /**
   * Serialises locked operations across every record instance in this process, because a
   * FileChannel lock is held per JVM and a second overlapping lock from the same JVM would throw
   * instead of waiting.
   */
  private static final Object PROCESS_LOCK = new Object();
  /**
   * Taken only inside the record lock, so the acquisition order is always PROCESS_LOCK, then the
   * file lock, then KEY_LOCK.
   */
  private static final Object KEY_LOCK = new Object();
  /**
   * Uses the platform constant from API 27 and a literal value for the same close-on-exec flag on
   * older releases.
   */
  private static final int O_CLOEXEC =
      android.os.Build.VERSION.SDK_INT >= 27 ? OsConstants.O_CLOEXEC : 0x80000;

  private AndroidFirstKeyStore() {}

  /**
   * Opens the "first-key" store; openNew takes the same inputs but gets a disjoint namespace, file
   * and alias.
   */
  static NativeFirstKeyStore open(
      Context context,
      String origin,
      String environment,
      String trustedSigner) {
    return open(context, origin, environment, trustedSigner, false);
  }

  static NativeFirstKeyStore openNew(
      Context context,
      String origin,
      String environment,
      String trustedSigner) {
    return open(context, origin, environment, trustedSigner, true);
  }

  /**
   * The prefix chosen by newDeviceState feeds the hash, the file name and the alias, so the two
   * modes never share a record or a key for identical inputs.
   */
  private static NativeFirstKeyStore open(
      Context context,
      String origin,
      String environment,
      String trustedSigner,
      boolean newDeviceState) {
    try {
      if (context == null) throw unavailable();
      Context application = context.getApplicationContext();
      if (application == null) {
        application = context;
      }
      // Called only to validate; it throws on any non-canonical origin and returns nothing.
      canonicalOrigin(origin);
      NativeAuthWire.label(environment, 32);
      NativeAuthWire.label(trustedSigner, 512);
      final String pkg = application.getPackageName();
      // The signer must name this exact package followed by 64 lowercase hex digits, e.g. package
      // "a.b" matches "android:a.b:sha256:" + digest; the trailing colon in startsWith stops
      // "android:a.bc:..." from matching.
      if (pkg == null || !pkg.matches("[A-Za-z0-9_.]+")
          || !trustedSigner.matches("android:[A-Za-z0-9_.]+:sha256:[0-9a-f]{64}")
          || !trustedSigner.startsWith("android:" + pkg + ":sha256:")) {
        throw unavailable();
      }
      final String namespacePrefix = newDeviceState
          ? "drabeDex:android:new-key-owner:v1:"
          : "drabeDex:android:first-key-owner:v1:";
      // Each field is length-prefixed, so split points cannot be confused: "ab"+"c" gives
      // "2:ab1:c" while "a"+"bc" gives "1:a2:bc".
      final String identity = namespacePrefix + part(pkg) + part(origin)
          + part(environment) + part(trustedSigner);
      final byte[] identityBytes = identity.getBytes(StandardCharsets.UTF_8);
      final byte[] digest = MessageDigest.getInstance("SHA-256").digest(identityBytes);
      // Only the byte copy can be zeroed; the identity String stays on the heap until collected.
      Arrays.fill(identityBytes, (byte) 0);
      // Each of the 32 digest bytes becomes two lowercase hex characters; the mask stops sign
      // extension, so byte 0xA7 yields 'a' then '7' rather than an index from a negative number.
      final StringBuilder namespace = new StringBuilder(64);
      for (final byte value : digest) {
        namespace.append("0123456789abcdef".charAt((value & 0xff) >>> 4));
        namespace.append("0123456789abcdef".charAt(value & 0x0f));
      }
      Arrays.fill(digest, (byte) 0);
      // The AAD ties ciphertext to both the mode prefix and this identity, so a record copied to
      // another namespace will not authenticate.
      final byte[] aad = (namespacePrefix + namespace)
          .getBytes(StandardCharsets.US_ASCII);

      // Records live in the no-backup directory, which Android excludes from backups.
      final File directory = application.getNoBackupFilesDir();
      if (directory == null) throw unavailable();
      final LockedAtomicRecord records = new LockedAtomicRecord(
          directory,
          (newDeviceState ? "native_new_key_v1_" : "native_first_key_v1_") + namespace + ".enc");
      // Record store and key provider share one LockedAtomicRecord, so key creation can check for
      // an existing record under the same lock.
      return new NativeFirstKeyStore(
          records,
          new KeystoreKeys(
              (newDeviceState ? "drabedex.native.new_key.v1." : "drabedex.native.first_key.v1.")
                  + namespace,
              records),
          aad,
          trustedSigner);
    } catch (final Exception ignored) {
      // Every failure is reported the same way, without the cause.
      throw new IllegalStateException("FIRST key storage unavailable");
    }
  }

  /**
   * Follows the same validation and derivation as open, with a fixed recovery prefix, file name
   * and alias.
   */
  static NativeRecoveryStore openRecovery(
      Context context,
      String origin,
      String environment,
      String trustedSigner) {
    try {
      if (context == null) throw unavailable();
      Context application = context.getApplicationContext();
      if (application == null) {
        application = context;
      }
      canonicalOrigin(origin);
      NativeAuthWire.label(environment, 32);
      NativeAuthWire.label(trustedSigner, 512);
      final String pkg = application.getPackageName();
      if (pkg == null || !pkg.matches("[A-Za-z0-9_.]+")
          || !trustedSigner.matches("android:[A-Za-z0-9_.]+:sha256:[0-9a-f]{64}")
          || !trustedSigner.startsWith("android:" + pkg + ":sha256:")) {
        throw unavailable();
      }
      final String namespacePrefix = "drabeDex:android:recovery-key-owner:v1:";
      final String identity = namespacePrefix + part(pkg) + part(origin)
          + part(environment) + part(trustedSigner);
      final byte[] identityBytes = identity.getBytes(StandardCharsets.UTF_8);
      final byte[] digest = MessageDigest.getInstance("SHA-256").digest(identityBytes);
      Arrays.fill(identityBytes, (byte) 0);
      final StringBuilder namespace = new StringBuilder(64);
      for (final byte value : digest) {
        namespace.append("0123456789abcdef".charAt((value & 0xff) >>> 4));
        namespace.append("0123456789abcdef".charAt(value & 0x0f));
      }
      Arrays.fill(digest, (byte) 0);
      final byte[] aad = (namespacePrefix + namespace).getBytes(StandardCharsets.US_ASCII);
      final File directory = application.getNoBackupFilesDir();
      if (directory == null) throw unavailable();
      final LockedAtomicRecord records = new LockedAtomicRecord(
          directory,
          "native_recovery_key_v1_" + namespace + ".enc");
      return new NativeRecoveryStore(
          records,
          new KeystoreKeys("drabedex.native.recovery_key.v1." + namespace, records),
          aad,
          trustedSigner);
    } catch (final Exception ignored) {
      throw new IllegalStateException("FIRST key storage unavailable");
    }
  }

  /**
   * The length counts UTF-8 bytes, not chars, so "é" becomes "2:é".
   */
  private static String part(final String value) {
    return value.getBytes(StandardCharsets.UTF_8).length + ":" + value;
  }

  private static void canonicalOrigin(final String origin) throws Exception {
    if (origin == null || origin.length() > 2048) throw unavailable();
    final URI parsed = new URI(origin);
    final String host = parsed.getHost();
    final int port = parsed.getPort();
    // Because && binds tighter than ||, the path clause rejects only a non-empty path that is not
    // a deployed prefix.
    if (!"https".equals(parsed.getScheme()) || host == null
        || parsed.getRawUserInfo() != null || parsed.getRawQuery() != null
        || parsed.getRawFragment() != null
        || parsed.getRawPath() != null && !parsed.getRawPath().isEmpty()
        && !ViewerApiAddress.isDeployedPrefix(parsed)
        || port == 443
        || port == 0
        || port > 65535 || port < -1
        || !origin.equals(parsed.toASCIIString())
        || !parsed.getRawAuthority().equals(
            host + (port == -1 ? "" : ":" + port))) {
      throw unavailable();
    }
    // A bracketed IPv6 literal must be lowercase hex and colons and must contain a colon, so
    // "[ff]" is rejected even though it matches the pattern.
    if (host.startsWith("[")) {
      if (!host.matches("\\[[0-9a-f:]+\\]") || host.indexOf(':') < 0) {
        throw unavailable();
      }
    } else {
      // DNS names are at most 253 characters, and each label is 1–63 lowercase alphanumerics or
      // inner hyphens; the -1 limit keeps empty labels, so "a..b" and a trailing dot both fail.
      if (host.length() > 253) throw unavailable();
      for (final String label : host.split("\\.", -1)) {
        if (!label.matches("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?")) {
          throw unavailable();
        }
      }
    }
  }

  /**
   * A single message for every failure keeps callers from telling the reasons apart.
   */
  private static IOException unavailable() {
    return new IOException("FIRST key storage unavailable");
  }

  private interface LockedOperation<T> {
    T run() throws Exception;
  }

  /**
   * Holds one record file managed by AtomicFile, plus a "<name>.lock" file that exists only to be
   * locked.
   */
  private static final class LockedAtomicRecord implements NativeFirstKeyStore.RecordStore {
    private final File directory;
    /**
     * Captured once in the constructor; every later check demands the same device, inode and
     * owner, so a directory replaced after construction fails all operations.
     */
    private final StructStat originalDirectory;
    private final AtomicFile atomic;
    private final File lockPath;

    LockedAtomicRecord(final File directory, final String name) throws Exception {
      this.directory = directory.getAbsoluteFile();
      this.originalDirectory = directoryStat();
      atomic = new AtomicFile(new File(this.directory, name));
      lockPath = new File(this.directory, name + ".lock");
    }

    @Override
    public byte[] read() throws Exception {
      // Returns null when no record exists.
      return locked(this::readRaw);
    }

    /**
     * Writes the replacement only if the stored bytes equal expected, where null means no record.
     * Comparison and write happen under one lock, and both private copies are zeroed whatever the
     * outcome.
     */
    @Override
    public boolean compareAndReplace(final byte[] expected, final byte[] replacement)
        throws Exception {
      // 262,272 bytes is the same bound readFile enforces, so anything written can always be read
      // back.
      if (replacement == null || replacement.length == 0
          || replacement.length > 262_272 || expected != null
          && expected.length > 262_272) {
        throw unavailable();
      }
      final byte[] expectedCopy = expected == null ? null : expected.clone();
      final byte[] replacementCopy = replacement.clone();
      try {
        return locked(() -> {
          final byte[] current = readRaw();
          try {
            if (!java.util.Arrays.equals(expectedCopy, current)) {
              return false;
            }
          } finally {
            if (current != null) {
              java.util.Arrays.fill(current, (byte) 0);
            }
          }
          writeRaw(replacementCopy);
          return true;
        });
      } finally {
        if (expectedCopy != null) {
          java.util.Arrays.fill(expectedCopy, (byte) 0);
        }
        java.util.Arrays.fill(replacementCopy, (byte) 0);
      }
    }

    /**
     * Order matters: the process monitor first, then lstat and an O_NOFOLLOW open of the lock
     * file, which must be an empty, private regular file with the same inode before and after
     * opening. Then the exclusive lock, then the operation. Any exception, including a false
     * identity check, leaves as the generic IOException.
     */
    private <T> T locked(final LockedOperation<T> operation) throws Exception {
      synchronized (PROCESS_LOCK) {
        FileDescriptor descriptor = null;
        try {
          checkDirectory();
          final StructStat before = regularOrMissing(lockPath);
          descriptor = Os.open(
              lockPath.getAbsolutePath(),
              OsConstants.O_RDWR | OsConstants.O_CREAT | OsConstants.O_NOFOLLOW
                  | O_CLOEXEC,
              0600);
          try (FileOutputStream input = new FileOutputStream(descriptor)) {
            // The stream does not own the descriptor, so the finally block closes it.
            final StructStat opened = secureRegular(Os.fstat(input.getFD()));
            // The lock file is never written, so a non-zero size means some other file sits at
            // that path.
            if (opened.st_size != 0 || before != null && !sameIdentity(before, opened)
                || !sameIdentity(opened, regularOrMissing(lockPath))) {
              throw unavailable();
            }
            // Blocks until this process holds an exclusive lock on the whole lock file, excluding
            // other processes using the same path.
            try (FileLock lock = input.getChannel().lock()) {
              if (!lock.isValid() || !sameIdentity(opened, regularOrMissing(lockPath))) {
                throw unavailable();
              }
              checkDirectory();
              final T result = operation.run();
              checkDirectory();
              // The result is returned only if the lock file still has the inode that was locked;
              // otherwise another process may have locked a different file.
              if (!sameIdentity(opened, regularOrMissing(lockPath))) throw unavailable();
              return result;
            }
          }
        } catch (final Exception exception) {
          throw unavailable();
        } finally {
          if (descriptor != null) try { Os.close(descriptor); } catch (final Exception ignored) {}
        }
      }
    }

    /**
     * Callers must already hold locked(). Any ".bak" or ".new" sibling signals an interrupted
     * AtomicFile write, and reading is refused rather than recovering. A missing record is
     * re-checked so a file created meanwhile is not reported as absent.
     */
    private byte[] readRaw() throws Exception {
      checkDirectory();
      ensureNoRecovery();
      final StructStat before = regularOrMissing(atomic.getBaseFile());
      if (before == null) {
        checkDirectory();
        ensureNoRecovery();
        if (regularOrMissing(atomic.getBaseFile()) != null) throw unavailable();
        return null;
      }
      final byte[] value = readFile(atomic.getBaseFile(), before);
      try {
        ensureNoRecovery();
        checkDirectory();
        // sameRecord also compares size, mtime and ctime, so a rewrite between the first stat and
        // the read is detected.
        if (!sameRecord(before, regularOrMissing(atomic.getBaseFile()))) throw unavailable();
        return value;
      } catch (final Throwable failure) {
        Arrays.fill(value, (byte) 0);
        throw failure;
      }
    }

    /**
     * Reads exactly st_size bytes (1 to 262,272), then requires end of file and an unchanged stat
     * on both the descriptor and the path.
     */
    private byte[] readFile(final File path, final StructStat before) throws Exception {
      if (before.st_size <= 0 || before.st_size > 262_272) throw unavailable();
      final FileDescriptor descriptor = Os.open(
          path.getAbsolutePath(),
          OsConstants.O_RDONLY | OsConstants.O_NOFOLLOW | O_CLOEXEC,
          0);
      try (FileInputStream input = new FileInputStream(descriptor)) {
        final StructStat opened = secureRegular(Os.fstat(input.getFD()));
        if (!sameRecord(before, opened)) throw unavailable();
        // The cast cannot overflow, because the size was bounded above.
        final byte[] value = new byte[(int) before.st_size];
        boolean success = false;
        try {
          int offset = 0;
          while (offset < value.length) {
            final int read = input.read(value, offset, value.length - offset);
            // A zero or negative read means the file shrank before all st_size bytes arrived.
            if (read <= 0) throw unavailable();
            offset += read;
          }
          if (input.read() != -1
              || !sameRecord(opened, secureRegular(Os.fstat(input.getFD())))
              || !sameRecord(opened, regularOrMissing(path))) throw unavailable();
          checkDirectory();
          success = true;
          return value;
        } finally {
          if (!success) Arrays.fill(value, (byte) 0);
        }
      } finally {
        Os.close(descriptor);
      }
    }

    /**
     * Callers must hold locked(). The steps are: start the AtomicFile write, verify its layout,
     * write and fsync, verify the bytes read back, commit, confirm the base is the written inode,
     * fsync the directory, then re-read through readRaw.
     */
    private void writeRaw(final byte[] bytes) throws Exception {
      checkDirectory();
      ensureNoRecovery();
      final StructStat previous = regularOrMissing(atomic.getBaseFile());
      FileOutputStream output = null;
      boolean committed = false;
      try {
        output = atomic.startWrite();
        // Permissions are set before the stat, because secureRegular rejects any group or other
        // bits.
        Os.fchmod(output.getFD(), 0600);
        final StructStat startedFile = secureRegular(Os.fstat(output.getFD()));
        if (startedFile.st_size != 0) throw unavailable();
        final File started = validateWriteTopology(previous, startedFile);
        output.write(bytes);
        output.flush();
        output.getFD().sync();
        final StructStat writtenFile = secureRegular(Os.fstat(output.getFD()));
        // After writing, the file must have the same inode, exactly bytes.length bytes, and the
        // same layout it started with.
        if (!sameIdentity(startedFile, writtenFile)
            || writtenFile.st_size != bytes.length
            || !started.equals(validateWriteTopology(previous, writtenFile))) {
          throw unavailable();
        }
        // Compares the uncommitted file's contents to the input before finishWrite commits them.
        final byte[] check = readFile(started, writtenFile);
        try {
          if (!Arrays.equals(bytes, check)) throw unavailable();
        } finally {
          Arrays.fill(check, (byte) 0);
        }
        atomic.finishWrite(output);
        committed = true;
        output = null;
        ensureNoRecovery();
        final StructStat committedFile = regularOrMissing(atomic.getBaseFile());
        // The committed base must be the very inode that was written and verified.
        if (!sameIdentity(writtenFile, committedFile)) throw unavailable();
        // Fsyncing the directory makes the committed directory entry durable.
        syncDirectory();
        final byte[] readBack = readRaw();
        try {
          if (!Arrays.equals(bytes, readBack)) throw unavailable();
        } finally {
          if (readBack != null) Arrays.fill(readBack, (byte) 0);
        }
      } finally {
        // finishWrite closes the stream itself; abort the write here only if it never committed.
        if (output != null && !committed) {
          atomic.failWrite(output);
        }
      }
    }

    /**
     * Returns the file the writer is writing to: either the pending .new file beside an unchanged
     * base, or the base itself with the previous base kept as .bak. Any other layout is rejected.
     */
    private File validateWriteTopology(
        final StructStat previous,
        final StructStat startedFile) throws Exception {
      checkDirectory();
      final File base = atomic.getBaseFile();
      final File pending = new File(base.getPath() + ".new");
      final StructStat baseStat = regularOrMissing(base);
      final StructStat pendingStat = regularOrMissing(pending);
      final StructStat backupStat = regularOrMissing(new File(base.getPath() + ".bak"));

      // A null previous means no base existed before; sameNullableIdentity then requires the base
      // (or the backup) to be absent too.
      if (sameIdentity(startedFile, pendingStat) && backupStat == null
          && sameNullableIdentity(previous, baseStat)) {
        return pending;
      }
      if (sameIdentity(startedFile, baseStat) && pendingStat == null
          && sameNullableIdentity(previous, backupStat)) {
        return base;
      }
      throw unavailable();
    }

    /**
     * Beyond plain presence, an irregular sibling or any lstat error other than ENOENT also
     * throws.
     */
    private void ensureNoRecovery() throws Exception {
      final File base = atomic.getBaseFile();
      if (regularOrMissing(new File(base.getPath() + ".bak")) != null
          || regularOrMissing(new File(base.getPath() + ".new")) != null) {
        throw unavailable();
      }
    }

    /**
     * Opens the directory without following symlinks and confirms it is still the original inode
     * before fsyncing.
     */
    private void syncDirectory() throws Exception {
      final FileDescriptor descriptor = Os.open(
          directory.getAbsolutePath(),
          OsConstants.O_RDONLY | OsConstants.O_NOFOLLOW | O_CLOEXEC,
          0);
      try {
        final StructStat current = Os.fstat(descriptor);
        if (!OsConstants.S_ISDIR(current.st_mode)
            || !sameIdentity(originalDirectory, current)) throw unavailable();
        Os.fsync(descriptor);
        checkDirectory();
      } finally {
        Os.close(descriptor);
      }
    }

    /**
     * lstat makes a symlinked directory fail S_ISDIR. Group bits are allowed only when the group
     * is this process's: mode 0770 with a matching gid passes, while 0750 with another gid fails.
     */
    private StructStat directoryStat() throws Exception {
      final StructStat current = Os.lstat(directory.getAbsolutePath());
      if (!OsConstants.S_ISDIR(current.st_mode)
          || current.st_uid != android.os.Process.myUid()
          || (current.st_mode & 06) != 0 // No read or write access for others.
          || (current.st_mode & 070) != 0 && current.st_gid != Os.getgid()) {
        throw unavailable();
      }
      return current;
    }

    private void checkDirectory() throws Exception {
      final StructStat current = directoryStat();
      if (!sameIdentity(originalDirectory, current)) throw unavailable();
    }

    /**
     * Returns null only for ENOENT; since lstat does not follow links, a symlink fails S_ISREG and
     * throws.
     */
    private static StructStat regularOrMissing(final File path) throws Exception {
      try {
        return secureRegular(Os.lstat(path.getAbsolutePath()));
      } catch (final ErrnoException missing) {
        if (missing.errno == OsConstants.ENOENT) return null;
        throw unavailable();
      }
    }

    /**
     * Requires a regular file owned by this uid with a single hard link and no group or other
     * bits: 0600 passes, 0640 fails.
     */
    private static StructStat secureRegular(final StructStat current) throws java.io.IOException {
      if (!OsConstants.S_ISREG(current.st_mode)
          || current.st_uid != android.os.Process.myUid()
          || current.st_nlink != 1
          || (current.st_mode & 077) != 0) {
        throw unavailable();
      }
      return current;
    }

    private static boolean sameNullableIdentity(
        final StructStat first,
        final StructStat second) {
      return first == null ? second == null : sameIdentity(first, second);
    }

    /**
     * Identity is device, inode and owner; a null on either side never matches.
     */
    private static boolean sameIdentity(final StructStat first, final StructStat second) {
      return first != null && second != null
          && first.st_dev == second.st_dev
          && first.st_ino == second.st_ino
          && first.st_uid == second.st_uid;
    }

    /**
     * Adds size and both timestamps to identity, so a file rewritten in place no longer counts as
     * the same record.
     */
    private static boolean sameRecord(final StructStat first, final StructStat second) {
      return sameIdentity(first, second) && first.st_size == second.st_size
          && first.st_mtime == second.st_mtime
          && first.st_ctime == second.st_ctime;
    }
  }

  /**
   * Supplies the AES key for one alias, sharing the record's lock so creation sees a consistent
   * view of the record.
   */
  private static final class KeystoreKeys implements NativeFirstKeyStore.KeyProvider {
    private final String alias;
    private final LockedAtomicRecord records;

    KeystoreKeys(final String alias, final LockedAtomicRecord records) {
      this.alias = alias;
      this.records = records;
    }

    @Override
    public SecretKey key(final boolean create) throws Exception {
      try {
        return records.locked(() -> {
          synchronized (KEY_LOCK) {
            final KeyStore store = KeyStore.getInstance(KEYSTORE);
            // AndroidKeyStore takes no stream or password, so load(null) just initialises it.
            store.load(null);
            if (store.containsAlias(alias)) {
              final Key key = store.getKey(alias, null);
              if (!(key instanceof SecretKey) || !"AES".equals(key.getAlgorithm())) {
                throw unavailable();
              }
              final KeyInfo info = (KeyInfo) SecretKeyFactory
                  .getInstance("AES", KEYSTORE)
                  .getKeySpec((SecretKey) key, KeyInfo.class);
              // Requires an exact match: 256-bit, encrypt-and-decrypt only, GCM only, NoPadding
              // only.
              if (info.getKeySize() != 256
                  // The key must be usable without user authentication.
                  || info.isUserAuthenticationRequired()
                  || info.getPurposes()
                      != (KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                  || !Arrays.equals(info.getBlockModes(), new String[] {"GCM"})
                  || !Arrays.equals(
                      info.getEncryptionPaddings(),
                      new String[] {"NoPadding"})) {
                throw unavailable();
              }
              return (SecretKey) key;
            }
            if (!create) {
              throw unavailable();
            }
            // A stored record without its key cannot be decrypted; never replace the key.
            final byte[] current = records.readRaw();
            if (current != null) {
              Arrays.fill(current, (byte) 0);
              throw unavailable();
            }
            // Generation uses the same parameters the validation above checks, so a newly created
            // key passes on later loads.
            final KeyGenerator generator = KeyGenerator.getInstance("AES", KEYSTORE);
            generator.init(new KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .setUserAuthenticationRequired(false)
                .build());
            return generator.generateKey();
          }
        });
      } catch (final Exception exception) {
        throw unavailable();
      }
    }
  }
}
