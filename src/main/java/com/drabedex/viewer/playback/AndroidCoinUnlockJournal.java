/*
 * Stores the Coin unlock journal as one size-limited record in no-backup storage and gives
 * ViewerCoinUnlockJournal a binding built from the stored session pair. Every read and replace
 * runs inside transaction, which takes a process-wide monitor and then an exclusive lock on a
 * sibling lock file, so the record is only touched through the Access handed to the Transaction
 * body. Records go through AtomicFile with owner-only permissions, and any path that exists but is
 * not a regular file stops the operation with an IOException.
 */
package com.drabedex.viewer.playback;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.AtomicFile;

import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.security.SessionPairStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/** Binds Coin unlocks to the current authenticated session pair. */
public final class AndroidCoinUnlockJournal {
  /**
   * Static so every Records instance in the process shares it; FileChannel.lock throws
   * OverlappingFileLockException when this JVM already holds an overlapping lock, so threads must
   * queue here before taking the file lock.
   */
  private static final Object LOCK = new Object();

  /** Opens the active-session-bound Coin unlock journal. */
  public static ViewerCoinUnlockJournal open(Context context) {
    if (context == null) {
      throw new IllegalArgumentException("Missing Coin journal context");
    }
    // The application context keeps the returned journal from retaining a shorter-lived caller
    // context.
    Context appContext = context.getApplicationContext();
    AndroidSessionStore sessions = new AndroidSessionStore(appContext);
    return new ViewerCoinUnlockJournal(
        new Records(appContext.getNoBackupFilesDir()),
        () -> {
      SessionPairStore.SessionPair pair = sessions.read();
      if (pair == null) {
        throw new ViewerCoinUnlockJournal.Unavailable();
      }
      return ViewerPlaybackJournal.pairBinding(pair.accessToken, pair.refreshToken);
    });
  }

  private static final class Records implements ViewerCoinUnlockJournal.Store {
    private final File directory;
    private final File base;
    private final File lock;

    Records(File directory) {
      this.directory = directory;
      this.base = new File(directory, "viewer-coin-unlock-v1");
      this.lock = new File(directory, "viewer-coin-unlock-v1.lock");
    }

    @Override
    public <T> T transaction(ViewerCoinUnlockJournal.Transaction<T> body) throws Exception {
      synchronized (LOCK) {
        // isDirectory follows symbolic links, so lstat is also needed to require that the
        // no-backup directory itself is a real directory; a null directory fails here too.
        if (directory == null
            || !directory.isDirectory()
            || !OsConstants.S_ISDIR(Os.lstat(directory.getAbsolutePath()).st_mode)) {
          throw new IOException("Coin storage unavailable");
        }
        // Return value ignored: the call only rejects a lock path that exists as something other
        // than a regular file, such as a symlink, before RandomAccessFile opens or creates it in
        // "rw" mode.
        regular(lock);
        try (RandomAccessFile file = new RandomAccessFile(lock, "rw");
            FileLock ignored = file.getChannel().lock()) {
          // A freshly created lock file gets the default mode, so it is narrowed to owner read and
          // write after opening.
          Os.chmod(lock.getAbsolutePath(), OsConstants.S_IRUSR | OsConstants.S_IWUSR);
          // body runs with both locks held, so its reads and replaces form one unit; the file lock
          // and file are released when the try block ends, even if body throws.
          return body.run(new ViewerCoinUnlockJournal.Access() {
            @Override
            public byte[] read() throws Exception {
              // AtomicFile recovers from its backup, so either counts as a stored record; a pending
              // new file alone was never committed. Each must be a regular file.
              boolean present = regular(base);
              boolean backup = regular(new File(base + ".bak"));
              boolean pending = regular(new File(base + ".new"));
              if (!present && !backup) {
                return null;
              }
              try (FileInputStream stream = new AtomicFile(base).openRead()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] chunk = new byte[2048];
                int read;
                while ((read = stream.read(chunk)) != -1) {
                  // Total size is capped at 65536 bytes, the same limit replace enforces; a
                  // 65536-byte record passes after 32 full chunks, and one more byte throws.
                  if (output.size() + read > 65536) {
                    throw new IOException("Coin storage unavailable");
                  }
                  output.write(chunk, 0, read);
                }
                return output.toByteArray();
              }
            }

            @Override
            public void replace(byte[] content) throws Exception {
              // Empty content is refused, so a stored record is never empty and read returns null
              // only when nothing is stored.
              if (content == null || content.length == 0 || content.length > 65536) {
                throw new IOException("Coin storage unavailable");
              }
              AtomicFile next = new AtomicFile(base);
              FileOutputStream stream = null;
              try {
                stream = next.startWrite();
                // The mode is set on the open descriptor before any byte is written, so the
                // content never sits in a file with wider permissions.
                Os.fchmod(stream.getFD(), OsConstants.S_IRUSR | OsConstants.S_IWUSR);
                stream.write(content);
                // Syncing before finishWrite puts the bytes on disk before AtomicFile commits them
                // as the record.
                stream.getFD().sync();
                next.finishWrite(stream);
              } catch (Throwable error) {
                // stream is null only when startWrite itself threw, leaving nothing to discard;
                // otherwise failWrite drops the partial write and the previous record remains.
                if (stream != null) next.failWrite(stream);
                throw error;
              }
            }
          });
        }
      }
    }

    /**
     * lstat does not follow links, so a symlink counts as present but not regular and throws; only
     * ENOENT yields false, and any other errno is rethrown.
     */
    private static boolean regular(File file) throws Exception {
      try {
        StructStat status = Os.lstat(file.getAbsolutePath());
        if (!OsConstants.S_ISREG(status.st_mode)) {
          throw new IOException("Coin storage unavailable");
        }
        return true;
      } catch (ErrnoException error) {
        if (error.errno == OsConstants.ENOENT) return false;
        throw error;
      }
    }
  }

  private AndroidCoinUnlockJournal() {}
}
