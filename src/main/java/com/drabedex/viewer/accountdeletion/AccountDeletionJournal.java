package com.drabedex.viewer.accountdeletion;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.AtomicFile;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

/**
 * Private no-backup record of the request key of one owner's deletion request. The key is
 * reserved before the request is sent and kept afterwards, so a receipt lookup or a retry of the
 * original request always uses the same key and a second, different request is never sent.
 */
final class AccountDeletionJournal {
    /**
     * Static, so every instance in this process serializes on the same monitor.
     */
    private static final Object LOCK = new Object();
    private final File dir;

    AccountDeletionJournal(Context context) {
        Context app = context.getApplicationContext();
        dir = (app == null ? context : app).getNoBackupFilesDir();
    }

    /**
     * Returns the journaled key, or null when none was ever reserved for this owner. A record that
     * exists but is unreadable throws.
     */
    String read(String owner) throws Exception {
        synchronized (LOCK) {
            AtomicFile file = file(owner);
            File base = file.getBaseFile();
            regular(base);
            regular(new File(base + ".bak"));
            regular(new File(base + ".new"));
            byte[] bytes;
            try (FileInputStream input = file.openRead()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[512];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if (output.size() + count > 1024) throw new IOException("Deletion journal unavailable");
                    output.write(buffer, 0, count);
                }
                bytes = output.toByteArray();
            } catch (FileNotFoundException absent) {
                if (base.exists() || new File(base + ".bak").exists()
                        || new File(base + ".new").exists()) throw absent;
                return null;
            }
            JsonObject record = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            String key = record.get("key").getAsString();
            if (record.size() != 3
                    || !"ACCOUNT_DELETION_V1".equals(record.get("version").getAsString())
                    || !owner.equals(record.get("owner").getAsString())
                    || !key.matches("ADR-[A-Za-z0-9_-]{43}")) {
                throw new IOException("Deletion journal unavailable");
            }
            return key;
        }
    }

    /**
     * Reserves and stores a fresh key. Returns null when a key is already journaled for this owner:
     * the earlier request may have reached the server, so its outcome must be recovered first.
     */
    String reserve(String owner) throws Exception {
        synchronized (LOCK) {
            if (read(owner) != null) return null;
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            String key = "ADR-" + Base64.encodeToString(random,
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            Arrays.fill(random, (byte) 0);
            JsonObject record = new JsonObject();
            record.addProperty("version", "ACCOUNT_DELETION_V1");
            record.addProperty("owner", owner);
            record.addProperty("key", key);
            AtomicFile file = file(owner);
            FileOutputStream output = null;
            try {
                output = file.startWrite();
                Os.fchmod(output.getFD(), 0600);
                output.write(record.toString().getBytes(StandardCharsets.UTF_8));
                output.getFD().sync();
                file.finishWrite(output);
                output = null;
            } finally {
                if (output != null) file.failWrite(output);
            }
            // The key is handed out only once it reads back from storage.
            if (!key.equals(read(owner))) throw new IOException("Deletion journal unavailable");
            return key;
        }
    }

    private AtomicFile file(String owner) throws Exception {
        if (owner == null || !owner.matches("[A-Za-z0-9_-]{1,128}") || dir == null || !dir.isDirectory()) {
            throw new IOException("Deletion journal unavailable");
        }
        StringBuilder name = new StringBuilder("account-deletion-v1-");
        for (byte value : MessageDigest.getInstance("SHA-256")
                .digest(owner.getBytes(StandardCharsets.UTF_8))) {
            name.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return new AtomicFile(new File(dir, name.toString()));
    }

    private static void regular(File file) throws Exception {
        try {
            if (!OsConstants.S_ISREG(Os.lstat(file.getAbsolutePath()).st_mode)) {
                throw new IOException("Deletion journal unavailable");
            }
        } catch (ErrnoException missing) {
            if (missing.errno != OsConstants.ENOENT) throw missing;
        }
    }
}
