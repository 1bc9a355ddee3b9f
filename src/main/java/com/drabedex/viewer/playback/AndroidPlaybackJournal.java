/*
 * Keeps the Viewer playback journal in no-backup storage as a shared record plus one record per
 * binding identity, and gives ViewerPlaybackJournal a binding built from the current session pair.
 * transaction serializes work with a process-wide monitor and an exclusive lock on a sibling lock
 * file, then hands the operation a FileAccess for the shared record. Its forBinding switches to
 * the identity's own file, first moving that identity's data out of the shared record through
 * ViewerPlaybackJournal.isolateBinding when the own file has no record yet. All reads and writes
 * use AtomicFile with owner-only permissions and a 65536-byte limit.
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

/** Persists the Viewer's playback journal below no-backup storage. */
public final class AndroidPlaybackJournal {
  /**
   * Shared by every AtomicRecords in the process because FileChannel.lock throws
   * OverlappingFileLockException if this JVM already holds the lock; threads wait here instead.
   */
  private static final Object PROCESS_LOCK = new Object();

  /** Opens the playback journal bound to the current session pair. */
  public static ViewerPlaybackJournal open(Context context) {
    if (context == null) {
      throw new IllegalArgumentException("invalid playback journal");
    }
    Context app = context.getApplicationContext();
    AndroidSessionStore sessions = new AndroidSessionStore(app);
    // The reader is obtained once, but the binding supplier calls it on each use, so it reflects
    // the pair current at that moment; no pair throws JournalException.
    AndroidSessionStore.CurrentPairReader pair = sessions.currentPairReader();
    File directory = app.getNoBackupFilesDir();
    return new ViewerPlaybackJournal(new AtomicRecords(directory), () -> {
      SessionPairStore.SessionPair current = pair.read();
      if (current == null) throw new ViewerPlaybackJournal.JournalException();
      return ViewerPlaybackJournal.pairBinding(
          current.accessToken,
          current.refreshToken);
    });
  }

  private AndroidPlaybackJournal() {}

  private static final class AtomicRecords implements ViewerPlaybackJournal.Store {
    private final File directory;
    private final File base;
    private final File lockFile;

    AtomicRecords(File directory) {
      this.directory = directory;
      this.base = new File(directory, "viewer-playback-journal-v1");
      this.lockFile = new File(directory, "viewer-playback-journal-v1.lock");
    }

    @Override
    public <T> T transaction(ViewerPlaybackJournal.Transaction<T> operation) throws Exception {
      synchronized (PROCESS_LOCK) {
        // isDirectory follows symlinks, so lstat additionally requires the directory path itself
        // to be a real directory.
        if (directory == null
            || !directory.isDirectory()
            || !OsConstants.S_ISDIR(Os.lstat(directory.getAbsolutePath()).st_mode)) {
          throw new IOException("playback journal unavailable");
        }
        // Only checks the lock path: a non-regular entry such as a symlink throws before
        // RandomAccessFile creates or opens it.
        regularExists(lockFile);
        try (RandomAccessFile file = new RandomAccessFile(lockFile, "rw");
            FileLock ignored = file.getChannel().lock()) {
          // Narrows a newly created lock file to owner read and write while the exclusive lock is
          // held.
          Os.chmod(lockFile.getAbsolutePath(), OsConstants.S_IRUSR | OsConstants.S_IWUSR);
          // The operation starts on the shared base record; both locks stay held until it returns
          // or throws.
          return operation.run(
              new FileAccess(base) {
                @Override
                public ViewerPlaybackJournal.Access forBinding(String identity) throws Exception {
                  // The identity is appended to the file name, so each identity's record sits
                  // beside the shared one and is covered by the same lock.
                  FileAccess next =
                      new FileAccess(
                          new File(
                              directory,
                              "viewer-playback-journal-v1-" + identity));
                  // An identity file that already holds a record is used as is, and the shared
                  // record is not consulted.
                  if (next.read() != null) return next;
                  // Unqualified read() here is this access's read of the shared base; a null
                  // result from isolateBinding leaves the caller on the shared record.
                  byte[] migrated =
                      ViewerPlaybackJournal.isolateBinding(read(), identity);
                  if (migrated == null) return this;
                  // The isolated copy is written while both locks are held, so no other
                  // transaction sees the identity file half-migrated; the shared record is left
                  // unchanged.
                  next.replace(migrated);
                  return next;
                }
              });
        }
      }
    }

    /**
     * lstat does not follow links, so a symlink counts as present but not regular and throws; only
     * ENOENT yields false, and other errno values are rethrown.
     */
    private static boolean regularExists(File file) throws Exception {
      try {
        StructStat status = Os.lstat(file.getAbsolutePath());
        if (!OsConstants.S_ISREG(status.st_mode)) {
          throw new IOException("playback journal unavailable");
        }
        return true;
      } catch (ErrnoException error) {
        if (error.errno == OsConstants.ENOENT) return false;
        throw error;
      }
    }

    private static class FileAccess implements ViewerPlaybackJournal.Access {
      private final File base;

      FileAccess(File base) {
        this.base = base;
      }

      @Override
      public byte[] read() throws Exception {
        File backup = new File(base.getPath() + ".bak");
        File candidate = new File(base.getPath() + ".new");
        boolean hasBase = regularExists(base);
        boolean hasBackup = regularExists(backup);
        // Checked only so that a non-regular .new path fails the read with an IOException.
        boolean hasCandidate = regularExists(candidate);
        // AtomicFile recovers from its backup; a candidate alone was never committed, so null means
        // neither base nor backup exists.
        if (!hasBase && !hasBackup) return null;
        try (FileInputStream stream = new AtomicFile(base).openRead()) {
          ByteArrayOutputStream output = new ByteArrayOutputStream();
          byte[] buffer = new byte[2048];
          int count;
          while ((count = stream.read(buffer)) != -1) {
            // The cap matches replace; a 65536-byte record passes after 32 full buffers, and one
            // byte more throws.
            if (output.size() + count > 65536) {
              throw new IOException("playback journal unavailable");
            }
            output.write(buffer, 0, count);
          }
          return output.toByteArray();
        }
      }

      @Override
      public void replace(byte[] content) throws Exception {
        // Writes must be 1 to 65536 bytes, so a stored record is never empty and a null read means
        // absent.
        if (content == null || content.length == 0 || content.length > 65536) {
          throw new IOException("playback journal unavailable");
        }
        AtomicFile atomic = new AtomicFile(base);
        FileOutputStream output = null;
        try {
          output = atomic.startWrite();
          // Permissions are set on the descriptor before writing, so the content never exists with
          // a wider mode.
          Os.fchmod(output.getFD(), OsConstants.S_IRUSR | OsConstants.S_IWUSR);
          output.write(content);
          // The data reaches disk before finishWrite commits it.
          output.getFD().sync();
          atomic.finishWrite(output);
        } catch (Throwable error) {
          // A null output means startWrite failed and nothing needs discarding; otherwise the
          // partial write is dropped and the prior record stays.
          if (output != null) atomic.failWrite(output);
          throw error;
        }
      }
    }
  }
}
