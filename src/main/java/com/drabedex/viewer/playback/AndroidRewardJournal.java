/*
 * Stores the Reward journal as one size-limited record in no-backup storage and pairs it in
 * ViewerRewardJournal with a binding taken from the stored session pair. transaction guards each
 * unit of work first with a process-wide monitor and then with an exclusive lock on a sibling lock
 * file, and the record is only reachable through the Access passed to the Transaction body. Writes
 * use AtomicFile with owner-only permissions, and any path found to exist as something other than
 * a regular file ends the operation with an IOException.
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

/** Binds Reward unlocks to the current session pair. */
public final class AndroidRewardJournal {
  /**
   * Static so all Records instances in the process share it; FileChannel.lock throws
   * OverlappingFileLockException if this JVM already holds an overlapping lock, so threads queue
   * here first.
   */
  private static final Object LOCK = new Object();

  /** Opens the active-session-bound Reward journal. */
  public static ViewerRewardJournal open(Context context) {
    if (context == null) {
      throw new IllegalArgumentException("Missing Reward journal context");
    }
    Context appContext = context.getApplicationContext();
    AndroidSessionStore sessions = new AndroidSessionStore(appContext);
    return new ViewerRewardJournal(
        new Records(appContext.getNoBackupFilesDir()),
        () -> {
          // Runs on every binding request, so the binding follows the session pair stored at that
          // time; with none stored it throws Unavailable.
          SessionPairStore.SessionPair pair = sessions.read();
          if (pair == null) {
            throw new ViewerRewardJournal.Unavailable();
          }
          return ViewerPlaybackJournal.pairBinding(pair.accessToken, pair.refreshToken);
        });
  }

  private static final class Records implements ViewerRewardJournal.Store {
    private final File directory;
    private final File base;
    private final File lock;

    Records(File directory) {
      this.directory = directory;
      this.base = new File(directory, "viewer-reward-v1");
      this.lock = new File(directory, "viewer-reward-v1.lock");
    }

    @Override
    public <T> T transaction(ViewerRewardJournal.Transaction<T> body) throws Exception {
      synchronized (LOCK) {
        // lstat is needed besides isDirectory because isDirectory follows symlinks; the no-backup
        // directory itself must be a real directory.
        if (directory == null
            || !directory.isDirectory()
            || !OsConstants.S_ISDIR(Os.lstat(directory.getAbsolutePath()).st_mode)) {
          throw new IOException("Reward storage unavailable");
        }
        // The result is ignored; this only rejects a lock path that exists but is not a regular
        // file before RandomAccessFile opens or creates it.
        regular(lock);
        try (RandomAccessFile file = new RandomAccessFile(lock, "rw");
            FileLock ignored = file.getChannel().lock()) {
          // A lock file just created has the default mode, so it is narrowed to owner read and
          // write.
          Os.chmod(lock.getAbsolutePath(), OsConstants.S_IRUSR | OsConstants.S_IWUSR);
          // body runs with both locks held until it returns or throws, so its read and replace
          // calls act as one unit.
          return body.run(
              new ViewerRewardJournal.Access() {
                @Override
                public byte[] read() throws Exception {
                  // Each of these three checks also throws if its path exists as a non-regular
                  // file, including the .new file.
                  boolean present = regular(base);
                  boolean backup = regular(new File(base + ".bak"));
                  boolean pending = regular(new File(base + ".new"));
                  // A pending new file alone was never committed, so it holds no stored record.
                  if (!present && !backup) {
                    return null;
                  }
                  try (FileInputStream stream = new AtomicFile(base).openRead()) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] chunk = new byte[2048];
                    int read;
                    while ((read = stream.read(chunk)) != -1) {
                      // The total is capped at 65536 bytes to match replace; a 65536-byte record
                      // reads in 32 full chunks, and one more byte throws.
                      if (output.size() + read > 65536) {
                        throw new IOException("Reward storage unavailable");
                      }
                      output.write(chunk, 0, read);
                    }
                    return output.toByteArray();
                  }
                }

                @Override
                public void replace(byte[] content) throws Exception {
                  // Content must be 1 to 65536 bytes, so a stored record is never empty and null
                  // from read means nothing is stored.
                  if (content == null || content.length == 0 || content.length > 65536) {
                    throw new IOException("Reward storage unavailable");
                  }
                  AtomicFile next = new AtomicFile(base);
                  FileOutputStream stream = null;
                  try {
                    stream = next.startWrite();
                    // The descriptor gets owner-only permissions before any content is written.
                    Os.fchmod(stream.getFD(), OsConstants.S_IRUSR | OsConstants.S_IWUSR);
                    stream.write(content);
                    // Syncing first puts the bytes on disk before AtomicFile commits them as the
                    // record.
                    stream.getFD().sync();
                    next.finishWrite(stream);
                  } catch (Throwable error) {
                    // stream is null only if startWrite threw; otherwise failWrite discards the
                    // partial write and the previous record stays.
                    if (stream != null) next.failWrite(stream);
                    throw error;
                  }
                }
              });
        }
      }
    }

    /**
     * lstat does not follow links, so a symlink is present but not regular and throws; only ENOENT
     * returns false, and other errno values are rethrown.
     */
    private static boolean regular(File file) throws Exception {
      try {
        StructStat status = Os.lstat(file.getAbsolutePath());
        if (!OsConstants.S_ISREG(status.st_mode)) {
          throw new IOException("Reward storage unavailable");
        }
        return true;
      } catch (ErrnoException error) {
        if (error.errno == OsConstants.ENOENT) return false;
        throw error;
      }
    }
  }

  private AndroidRewardJournal() {}
}
