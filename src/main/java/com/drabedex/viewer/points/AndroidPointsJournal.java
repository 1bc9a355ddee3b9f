/*
 * Keeps one small JSON record per owner in the app's no-backup directory. The record follows a
 * Points command from PENDING to REJECTED or RECEIPT, until complete deletes it. Every public
 * method runs through access, which checks the owner, takes a process-wide monitor and an
 * exclusive lock on a sibling .lock file, then runs its step on an AtomicFile. Callers go prepare,
 * then rejected or receiptVerified with an equal command, then complete with the matching flag;
 * those later steps reload the record and compare owner and command first.
 */
package com.drabedex.viewer.points;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.AtomicFile;

import com.google.gson.JsonObject;
import com.drabedex.viewer.data.ViewerRewardClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;

/**
 * Protected, canonical, no-backup owner journal. It performs all reads and
 * mutations while holding the interprocess file lock.
 */
public final class AndroidPointsJournal {
    /**
     * The state text maps to at most one flag: REJECTED sets rejected, RECEIPT sets
     * receiptVerified, and anything else leaves both false.
     */
    public static final class Pending {
        public final String owner;
        public final JsonObject command;
        public final boolean rejected;
        public final boolean receiptVerified;
        Pending(String owner, JsonObject command, String state) {
            this.owner = owner;
            this.command = command.deepCopy();
            this.rejected = "REJECTED".equals(state);
            this.receiptVerified = "RECEIPT".equals(state);
        }
    }

    /**
     * Static, so it serializes access across every instance in this process. A FileLock alone
     * cannot do that, since a second overlapping lock from the same JVM throws
     * OverlappingFileLockException instead of waiting.
     */
    private static final Object LOCK = new Object();
    private final File directory;

    public AndroidPointsJournal(Context context) {
        directory = context.getApplicationContext().getNoBackupFilesDir();
    }

    public Pending read(String owner) throws Exception {
        return access(owner, file -> load(file, owner));
    }

    /**
     * Fails while any record for this owner exists, so the earlier command must be completed
     * first. The Pending returned is the record as re-read from disk.
     */
    public Pending prepare(String owner, JsonObject command) throws Exception {
        ViewerPointsClient.command(command);
        return access(owner, file -> {
            if (load(file, owner) != null) throw new IOException("Original Points command unresolved");
            Pending pending = new Pending(owner, command, "PENDING");
            save(file, pending);
            return load(file, owner);
        });
    }

    public void rejected(String owner, JsonObject command) throws Exception {
        access(owner, file -> {
            Pending pending = load(file, owner);
            match(pending, owner, command);
            save(file, new Pending(owner, command, "REJECTED"));
            return null;
        });
    }

    public void receiptVerified(String owner, JsonObject command) throws Exception {
        access(owner, file -> {
            Pending pending = load(file, owner);
            match(pending, owner, command);
            save(file, new Pending(owner, command, "RECEIPT"));
            return null;
        });
    }

    /**
     * rejectionAcknowledged selects the outcome that must already be stored: true needs REJECTED,
     * false needs RECEIPT, and PENDING fails either way. After delete the record is loaded again,
     * and one that is still readable makes the call fail.
     */
    public void complete(String owner, JsonObject command, boolean rejectionAcknowledged) throws Exception {
        access(owner, file -> {
            Pending pending = load(file, owner);
            match(pending, owner, command);
            if (rejectionAcknowledged ? !pending.rejected : !pending.receiptVerified) {
                throw new IOException("Points outcome is unresolved");
            }
            file.delete();
            if (load(file, owner) != null) throw new IOException("Points journal retained");
            return null;
        });
    }

    /**
     * A missing record fails the same way as a mismatched owner or command.
     */
    private static void match(Pending pending, String owner, JsonObject command) throws Exception {
        ViewerPointsClient.valid(pending != null && pending.owner.equals(owner) && pending.command.equals(command));
    }

    private interface Operation<T> { T run(AtomicFile file) throws Exception; }

    private <T> T access(String owner, Operation<T> operation) throws Exception {
        ViewerPointsClient.valid(owner != null && owner.matches("[A-Za-z0-9_-]{1,128}"));
        synchronized (LOCK) {
            // lstat does not follow links, so a symlink standing in for the directory does not
            // count as a directory.
            ViewerPointsClient.valid(directory != null && OsConstants.S_ISDIR(Os.lstat(directory.getAbsolutePath()).st_mode));
            String name = "viewer-points-v1-" + ViewerPointsClient.sha(owner.getBytes(StandardCharsets.UTF_8));
            File base = new File(directory, name);
            File lock = new File(directory, name + ".lock");
            // Each path is checked before use: an existing non-regular entry such as a symlink or
            // directory stops the operation, while a missing one is allowed. The .bak and .new
            // names are AtomicFile's backup and in-progress copies.
            regular(lock);
            // The file lock is released before its channel is closed.
            try (RandomAccessFile handle = new RandomAccessFile(lock, "rw");
                 FileLock cross = handle.getChannel().lock()) {
                // Set after locking because RandomAccessFile in rw mode may just have created the
                // file.
                Os.chmod(lock.getAbsolutePath(), 0600);
                regular(base);
                regular(new File(base + ".bak"));
                regular(new File(base + ".new"));
                return operation.run(new AtomicFile(base));
            }
        }
    }

    /**
     * Returns null only when neither the record nor an AtomicFile backup or in-progress copy
     * exists; otherwise the missing-file error is rethrown. Input over 8192 bytes fails. The
     * object must hold exactly version, owner, command and state, with the expected version, this
     * owner and a known state.
     */
    private static Pending load(AtomicFile file, String owner) throws Exception {
        byte[] bytes;
        try (FileInputStream input = file.openRead()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (output.size() + count > 8192) throw new IOException("Points journal unavailable");
                output.write(buffer, 0, count);
            }
            bytes = output.toByteArray();
        } catch (FileNotFoundException absent) {
            if (file.getBaseFile().exists() || new File(file.getBaseFile() + ".bak").exists() || new File(file.getBaseFile() + ".new").exists()) throw absent;
            return null;
        }
        JsonObject object = ViewerPointsClient.object(ViewerRewardClient.parse(bytes));
        ViewerPointsClient.exact(object, "version", "owner", "command", "state");
        ViewerPointsClient.valid("POINTS_PENDING_V1".equals(ViewerPointsClient.text(object, "version")) && owner.equals(ViewerPointsClient.text(object, "owner")));
        JsonObject command = ViewerPointsClient.object(object.get("command"));
        ViewerPointsClient.command(command);
        String state = ViewerPointsClient.text(object, "state");
        ViewerPointsClient.valid("PENDING".equals(state) || "REJECTED".equals(state) || "RECEIPT".equals(state));
        return new Pending(owner, command, state);
    }

    /**
     * The fsync before finishWrite puts the bytes on storage before AtomicFile swaps the file in,
     * and ok marks that swap as done so finally does not call failWrite on it. The state is chosen
     * RECEIPT first, then REJECTED, then PENDING, the same order Pending uses to set its flags.
     */
    private static void save(AtomicFile file, Pending pending) throws Exception {
        JsonObject object = new JsonObject();
        object.addProperty("version", "POINTS_PENDING_V1");
        object.addProperty("owner", pending.owner);
        object.add("command", pending.command.deepCopy());
        object.addProperty("state", pending.receiptVerified ? "RECEIPT" : pending.rejected ? "REJECTED" : "PENDING");
        byte[] bytes = object.toString().getBytes(StandardCharsets.UTF_8);
        ViewerPointsClient.valid(bytes.length <= 8192);
        FileOutputStream output = null;
        boolean ok = false;
        try {
            output = file.startWrite();
            Os.fchmod(output.getFD(), 0600);
            output.write(bytes);
            output.getFD().sync();
            file.finishWrite(output);
            ok = true;
            // Read the record back to confirm it was stored as written.
            Pending check = load(file, pending.owner);
            ViewerPointsClient.valid(check != null && check.rejected == pending.rejected
                    && check.receiptVerified == pending.receiptVerified && check.command.equals(pending.command));
        } finally {
            if (!ok && output != null) file.failWrite(output);
        }
    }

    /**
     * ENOENT counts as acceptable absence; any other errno is rethrown.
     */
    private static void regular(File file) throws Exception {
        try {
            StructStat stat = Os.lstat(file.getAbsolutePath());
            if (!OsConstants.S_ISREG(stat.st_mode)) throw new IOException("Points storage unavailable");
        } catch (ErrnoException missing) {
            if (missing.errno != OsConstants.ENOENT) throw missing;
        }
    }
}
