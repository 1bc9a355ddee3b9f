/*
 * Stores one user's consent intents as a JSON object in the app's no-backup directory, using
 * AtomicFile for the data file. locked() serializes access with a process-wide monitor plus an
 * exclusive FileLock on a sibling .lock file, then hands the read and validated intents to a Work
 * callback. read() refuses non-regular files, caps size and count, and checks structure and
 * request_key uniqueness. save() writes with mode 0600, syncs, then rereads to confirm; it takes
 * no lock itself.
 */
package com.drabedex.viewer.consentmanagement;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.AtomicFile;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.drabedex.viewer.data.GuestIdentityProtocol;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

// Exclusive private journal of consent intents for one user id.
public final class AndroidConsentJournal {
  /**
   * Receives the intents read while the lock is held; whatever it returns is what locked returns.
   */
  public interface Work<T> { T run(JsonArray intents) throws Exception; }

  /**
   * Static, so every journal instance in the process shares one monitor; a FileLock alone does not
   * exclude threads of the same JVM.
   */
  private static final Object LOCK = new Object();
  private final File dir;

  public AndroidConsentJournal(Context context) { dir = context.getApplicationContext().getNoBackupFilesDir(); }

  public <T> T locked(String user, Work<T> work) throws Exception {
    synchronized (LOCK) {
      // Only 1 to 48 characters of letters, digits, underscore or hyphen pass.
      ConsentManagementClient.valid(user.matches("[A-Za-z0-9_-]{1,48}"));
      String stem = "consent-management-v1-" + ConsentManagementClient.sha(user.getBytes(StandardCharsets.UTF_8));
      File lock = new File(dir, stem + ".lock");
      // An existing non-regular entry such as a symlink fails here; an absent one passes and
      // RandomAccessFile creates it.
      regular(lock);
      try (RandomAccessFile raf = new RandomAccessFile(lock, "rw");
           FileLock held = raf.getChannel().lock()) {
        // Applied after opening, since a newly created file gets the default mode.
        Os.chmod(lock.getAbsolutePath(), 0600);
        return work.run(read(user));
      }
    }
  }

  /**
   * Same hashed stem as the lock file, without the suffix.
   */
  private File file(String user) throws Exception {
    return new File(dir, "consent-management-v1-" + ConsentManagementClient.sha(user.getBytes(StandardCharsets.UTF_8)));
  }

  public JsonArray read(String user) throws Exception {
    AtomicFile af = new AtomicFile(file(user));
    regular(af.getBaseFile());
    // AtomicFile may leave .bak and .new siblings, so each is checked too.
    regular(new File(af.getBaseFile() + ".bak"));
    regular(new File(af.getBaseFile() + ".new"));
    try (FileInputStream in = af.openRead()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] b = new byte[1024];
      int n;
      while ((n = in.read(b)) != -1) {
        // Checked before writing: 130,500 bytes held plus a 1,024-byte read gives 131,524, over
        // 131,072, so it fails.
        ConsentManagementClient.valid(out.size() + n <= 128 * 1024);
        out.write(b, 0, n);
      }
      JsonObject root = GuestIdentityProtocol.parse(out.toByteArray());
      ConsentManagementClient.exact(root, "user_id", "intents");
      ConsentManagementClient.valid(ConsentManagementClient.str(root, "user_id").equals(user));
      JsonArray intents = ConsentManagementClient.array(root, "intents");
      ConsentManagementClient.valid(intents.size() <= 32);
      Set<String> keys = new HashSet<>();
      for (JsonElement e : intents) {
        JsonObject record = ConsentManagementClient.obj(e);
        ConsentManagementClient.exact(record, "command", "ack");
        JsonObject command = ConsentManagementClient.obj(record.get("command"));
        ConsentManagementClient.command(command);
        // HashSet.add returns false for a repeated request_key, which fails validation.
        ConsentManagementClient.valid(keys.add(ConsentManagementClient.str(command, "request_key")));
        // A JSON null ack is allowed and skips ack validation.
        if (!record.get("ack").isJsonNull()) ConsentManagementClient.ack(ConsentManagementClient.obj(record.get("ack")), user, command);
      }
      return intents;
    } catch (FileNotFoundException first) {
      // A completely absent stem is an empty journal; any leftover part of it is not.
      if (af.getBaseFile().exists() || new File(af.getBaseFile() + ".bak").exists() || new File(af.getBaseFile() + ".new").exists()) throw first;
      return new JsonArray();
    }
  }

  public void save(String user, JsonArray intents) throws Exception {
    ConsentManagementClient.valid(intents.size() <= 32);
    AtomicFile af = new AtomicFile(file(user));
    JsonObject root = new JsonObject();
    // Root holds a copy, so the caller's array stays separate for the comparison after the write.
    root.addProperty("user_id", user); root.add("intents", intents.deepCopy());
    FileOutputStream out = null;
    try {
      out = af.startWrite();
      Os.fchmod(out.getFD(), 0600);
      out.write(root.toString().getBytes(StandardCharsets.UTF_8));
      // Contents reach disk before finishWrite replaces the base file.
      out.getFD().sync();
      af.finishWrite(out);
      // Clearing it stops finally from calling failWrite once the write has finished, even if the
      // reread below throws.
      out = null;
      // A save is not authoritative until the complete stem is reopened and validated.
      ConsentManagementClient.valid(read(user).equals(intents));
    } finally { if (out != null) af.failWrite(out); }
  }

  /**
   * ENOENT counts as acceptable; any other errno is rethrown.
   */
  private static void regular(File f) throws Exception {
    try { ConsentManagementClient.valid(OsConstants.S_ISREG(Os.lstat(f.getAbsolutePath()).st_mode)); }
    catch (ErrnoException e) { if (e.errno != OsConstants.ENOENT) throw e; }
  }
}
